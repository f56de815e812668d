package ru.fenritec.updater;

import java.lang.reflect.Method;

/**
 * Полоса прогресса на раннем экране загрузки NeoForge. Вызовы через
 * reflection обёрнуты в catch Throwable: если API недоступен, полоса просто
 * не рисуется, а обновление продолжается. Если задан static listener,
 * он получает те же (stage, progress).
 */
final class Progress {
    /** Приёмник сообщений о прогрессе. progress = -1 — сообщение без доли прогресса. */
    interface Listener {
        void progress(String stage, double progress);
    }

    /**
     * volatile because the listener may be set from another thread; readers copy it into a local
     * once per call.
     */
    static volatile Listener listener;

    /**
     * Fractions map onto 0..1000 integer steps of the loader's bar.
     */
    private static final int STEPS = 1000;
    private final Object meter;
    private final Method setAbsolute, label, popBar;

    private Progress(Object meter, Method setAbsolute, Method label, Method popBar) {
        this.meter = meter;
        this.setAbsolute = setAbsolute;
        this.label = label;
        this.popBar = popBar;
    }

    /** Создаёт полосу title; при недоступности лоадера — заглушку без отрисовки. */
    static Progress open(String text, String title) {
        // Classes are looked up by name, so any failure here (missing class or method) yields a
        // stub instead of an error.
        try {
            ClassLoader cl = Progress.class.getClassLoader();
            Class<?> notes = Class.forName(
                "net.neoforged.fml.loading.progress.StartupNotificationManager", true, cl);
            Class<?> meterType = Class.forName(
                "net.neoforged.fml.loading.progress.ProgressMeter", true, cl);
            Object meter = notes.getMethod("prependProgressBar", String.class, int.class)
                .invoke(null, title, STEPS);
            return new Progress(meter,
                meterType.getMethod("setAbsolute", int.class),
                meterType.getMethod("label", String.class),
                notes.getMethod("popBar", meterType));
        } catch (Throwable t) {
            // All-null stub; update() and close() check meter before using the methods.
            return new Progress(null, null, null, null);
        }
    }

    /** Короткое сообщение: слушателю, если он задан, иначе — в сообщения лоадера. */
    static void message(String text, String modMessage) {
        Listener current = listener;
        // When a listener is set, the loader gets no message at all; -1 means no fraction.
        if (current != null) { current.progress(text, -1); return; }
        try {
            Class<?> notes = Class.forName(
                "net.neoforged.fml.loading.progress.StartupNotificationManager", true,
                Progress.class.getClassLoader());
            notes.getMethod("addModMessage", String.class).invoke(null, modMessage);
        } catch (Throwable ignored) {}
    }

    void update(String text, String detail, double fraction) {
        Listener current = listener;
        // The listener receives the raw, unclamped fraction.
        if (current != null) current.progress(text, fraction);
        if (meter == null) return;
        try {
            label.invoke(meter, detail);
            // Rounded and clamped, e.g. 0.4567 → 457, 1.2 → 1000, -0.1 → 0.
            setAbsolute.invoke(meter, (int) Math.max(0, Math.min(STEPS, Math.round(fraction * STEPS))));
        } catch (Throwable ignored) {
            // Не дадим внутреннему API FML уронить загрузку
        }
    }

    void close() {
        if (meter == null) return;
        try {
            popBar.invoke(null, meter);
        } catch (Throwable ignored) {}
    }
}
