// Stand-in for authlib's Property: a named value with an optional signature.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
