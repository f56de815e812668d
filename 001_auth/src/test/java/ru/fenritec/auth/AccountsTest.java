/*
 * Checks that an account saved by Accounts.save comes back from a fresh Accounts.load with its
 * name, password and device keys intact. It also checks that binding keys keeps at most the given
 * limit by dropping the least recently bound key.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountsTest {

    @Test
    void accountSurvivesSaveAndLoadWithPasswordAndDeviceLimit(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("auth").resolve("accounts.tsv");
        Accounts accounts = new Accounts(file);
        Accounts.Account created = accounts.create("Steve");
        created.setPassword("secret1");
        created.bind(new byte[]{1}, 2);
        created.bind(new byte[]{2}, 2);
        created.bind(new byte[]{1}, 2); // повторная привязка делает ключ самым свежим
        created.bind(new byte[]{3}, 2); // сверх лимита вытесняется самый старый — {2}
        accounts.save();

        Accounts loaded = new Accounts(file);
        loaded.load();
        // Lookup by "STEVE" and later removal by "steve" show that account names match regardless
        // of case, while displayName keeps the registered spelling "Steve".
        Accounts.Account account = loaded.get("STEVE");
        assertEquals(1, loaded.size());
        assertEquals("Steve", account.displayName);
        assertTrue(account.checkPassword("secret1"));
        assertFalse(account.checkPassword("secret2"));
        assertTrue(account.hasKey(new byte[]{1}));
        assertFalse(account.hasKey(new byte[]{2}));
        assertTrue(account.hasKey(new byte[]{3}));

        account.bind(new byte[]{4}, 0); // лимит меньше одного считается одним
        // The account holds {1} and {3} at this point, so with a limit of 0 treated as 1, binding
        // {4} leaves exactly one key.
        assertEquals(1, account.keys.size());
        assertTrue(loaded.remove("steve"));
        assertNull(loaded.get("Steve"));
    }
}
