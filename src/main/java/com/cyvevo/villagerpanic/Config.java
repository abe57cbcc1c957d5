/*
 * Builds the mod's NeoForge config spec: ranged and boolean options in sections for panic,
 * gunshots, freeze, lockdown, adrenaline and attribution. The static block defines every value in
 * push/pop order and builds SPEC last, so each value belongs to that spec. Helper methods turn
 * seconds into game ticks at 20 per second and square distances, so callers can compare them with
 * squared entity distances without taking a square root. Lockdown helpers derive exit and cleanup
 * ranges from several options together. Reading a value throws before the config is loaded, which
 * is why the tremble renderer catches that case.
 */
package com.cyvevo.villagerpanic;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    /**
     * Declared before the static block because static initializers run in textual order, so the
     * builder exists when the block starts defining values.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.DoubleValue PANIC_DURATION_SECONDS;
    public static final ModConfigSpec.DoubleValue DEATH_WITNESS_RADIUS;
    public static final ModConfigSpec.DoubleValue DEATH_WITNESS_VERTICAL_RANGE;
    public static final ModConfigSpec.BooleanValue REQUIRE_DEATH_LINE_OF_SIGHT;
    public static final ModConfigSpec.BooleanValue CREATIVE_PLAYERS_CAUSE_PANIC;
    public static final ModConfigSpec.BooleanValue ENABLE_GUNSHOT_HEARING;
    public static final ModConfigSpec.DoubleValue GUNSHOT_HEARING_RADIUS;
    public static final ModConfigSpec.DoubleValue GUNSHOT_HEARING_VERTICAL_RANGE;
    public static final ModConfigSpec.DoubleValue FREEZE_CHANCE;
    public static final ModConfigSpec.DoubleValue FREEZE_RELEASE_DISTANCE;
    public static final ModConfigSpec.DoubleValue TREMBLE_INTENSITY;
    public static final ModConfigSpec.IntValue LOCKDOWN_KILLS_REQUIRED;
    public static final ModConfigSpec.DoubleValue LOCKDOWN_KILL_TIMEOUT_SECONDS;
    public static final ModConfigSpec.DoubleValue LOCKDOWN_RADIUS;
    public static final ModConfigSpec.DoubleValue LOCKDOWN_VERTICAL_RANGE;
    public static final ModConfigSpec.DoubleValue LOCKDOWN_EXIT_RADIUS;
    public static final ModConfigSpec.DoubleValue ADRENALINE_DURATION_SECONDS;
    public static final ModConfigSpec.DoubleValue ADRENALINE_SPEED_BONUS;
    public static final ModConfigSpec.DoubleValue INJURY_HEALTH_THRESHOLD;
    public static final ModConfigSpec.DoubleValue INJURY_SPEED_REDUCTION;
    public static final ModConfigSpec.DoubleValue INDIRECT_ATTRIBUTION_SECONDS;

    /**
     * Package-private and built only after every define call. A value defined after build would
     * not be part of the spec.
     */
    static final ModConfigSpec SPEC;

    static {
        // Each push names the section that holds the next keys, and its matching pop closes it. A
        // missing pop would nest all later sections under this one.
        BUILDER.push("panic");
        PANIC_DURATION_SECONDS = BUILDER
                .comment("Duration of ordinary panic in seconds.")
                .defineInRange("panicDurationSeconds", 90.0, 1.0, 3600.0);
        DEATH_WITNESS_RADIUS = BUILDER
                .comment("Horizontal range in blocks for witnessing a villager death.")
                .defineInRange("deathWitnessRadius", 24.0, 0.0, 256.0);
        DEATH_WITNESS_VERTICAL_RANGE = BUILDER
                .comment("Vertical range in blocks for witnessing a villager death.")
                .defineInRange("deathWitnessVerticalRange", 12.0, 0.0, 256.0);
        REQUIRE_DEATH_LINE_OF_SIGHT = BUILDER
                .comment("Whether ordinary death witnesses must see the victim.")
                .define("requireDeathLineOfSight", true);
        CREATIVE_PLAYERS_CAUSE_PANIC = BUILDER
                .comment("Whether attacks and kills by Creative-mode players can cause panic or lockdown.")
                .define("creativePlayersCausePanic", true);
        BUILDER.pop();

        BUILDER.push("gunshots");
        ENABLE_GUNSHOT_HEARING = BUILDER
                .comment("Whether supported firearm damage creates a larger reaction through walls.")
                .define("enableGunshotHearing", true);
        GUNSHOT_HEARING_RADIUS = BUILDER
                .comment("Horizontal hearing range in blocks for loud gunshots.")
                .defineInRange("gunshotHearingRadius", 48.0, 0.0, 512.0);
        GUNSHOT_HEARING_VERTICAL_RANGE = BUILDER
                .comment("Vertical hearing range in blocks for loud gunshots.")
                .defineInRange("gunshotHearingVerticalRange", 24.0, 0.0, 256.0);
        BUILDER.pop();

        BUILDER.push("freeze");
        FREEZE_CHANCE = BUILDER
                .comment("Chance from 0.0 to 1.0 that an eligible rediscovered villager freezes.")
                .defineInRange("freezeChance", 0.30, 0.0, 1.0);
        FREEZE_RELEASE_DISTANCE = BUILDER
                .comment("Distance in blocks the threatening player must exceed before a frozen villager flees.")
                .defineInRange("freezeReleaseDistance", 6.0, 0.5, 128.0);
        TREMBLE_INTENSITY = BUILDER
                .comment(
                        "Client-side multiplier for the render-only whole-body tremble.",
                        "1.0 is the current tested intensity; 0.0 disables visible trembling."
                )
                .defineInRange("trembleIntensity", 1.0, 0.0, 3.0);
        BUILDER.pop();

        BUILDER.push("lockdown");
        // A minimum of 2 means a single kill can never start a lockdown.
        LOCKDOWN_KILLS_REQUIRED = BUILDER
                .comment("Number of qualifying kills required to start lockdown.")
                .defineInRange("killsRequired", 2, 2, 10);
        LOCKDOWN_KILL_TIMEOUT_SECONDS = BUILDER
                .comment("Maximum time in seconds between qualifying kills.")
                .defineInRange("killSequenceTimeoutSeconds", 300.0, 1.0, 7200.0);
        LOCKDOWN_RADIUS = BUILDER
                .comment(
                        "Horizontal lockdown radius in blocks.",
                        "This also controls how close consecutive kills must be."
                )
                .defineInRange("lockdownRadius", 96.0, 8.0, 512.0);
        LOCKDOWN_VERTICAL_RANGE = BUILDER
                .comment("Vertical lockdown range in blocks.")
                .defineInRange("lockdownVerticalRange", 48.0, 4.0, 256.0);
        // The lower bound here is 8, not lockdownRadius. lockdownExitRadius applies the rule
        // stated in this option's comment.
        LOCKDOWN_EXIT_RADIUS = BUILDER
                .comment(
                        "Horizontal distance the responsible player must leave to end lockdown.",
                        "Values below lockdownRadius are treated as lockdownRadius."
                )
                .defineInRange("lockdownExitRadius", 112.0, 8.0, 768.0);
        BUILDER.pop();

        BUILDER.push("adrenaline");
        ADRENALINE_DURATION_SECONDS = BUILDER
                .comment("Duration of the speed burst after every successful nonlethal hit.")
                .defineInRange("durationSeconds", 2.5, 0.05, 60.0);
        ADRENALINE_SPEED_BONUS = BUILDER
                .comment(
                        "Adrenaline speed bonus as a fraction of total speed.",
                        "0.50 means 50% faster."
                )
                .defineInRange("speedBonus", 0.50, 0.0, 5.0);
        INJURY_HEALTH_THRESHOLD = BUILDER
                .comment(
                        "Health fraction below which a hit arms the lasting injury slowdown.",
                        "0.50 means below half health."
                )
                .defineInRange("injuryHealthThreshold", 0.50, 0.0, 1.0);
        INJURY_SPEED_REDUCTION = BUILDER
                .comment(
                        "Speed reduction after adrenaline for severely injured villagers.",
                        "0.50 means 50% slower."
                )
                .defineInRange("injurySpeedReduction", 0.50, 0.0, 0.95);
        BUILDER.pop();

        BUILDER.push("attribution");
        INDIRECT_ATTRIBUTION_SECONDS = BUILDER
                .comment("How long a recent attacker remains responsible for delayed fall, fire, lava, or similar deaths.")
                .defineInRange("indirectAttributionSeconds", 15.0, 0.0, 300.0);
        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    private Config() {
    }

    /**
     * Rounds to the nearest tick and then clamps to at least one. So 2.5 s gives 50 ticks, and
     * 0.02 s rounds to 0 but is raised to 1. A duration never turns into "no time at all".
     */
    public static long secondsToTicks(double seconds) {
        return Math.max(1L, Math.round(seconds * 20.0));
    }

    public static long panicDurationTicks() {
        return secondsToTicks(PANIC_DURATION_SECONDS.get());
    }

    /**
     * Squared for comparison against squared distances. The default 6 blocks gives 36.
     */
    public static double freezeReleaseDistanceSquared() {
        double distance = FREEZE_RELEASE_DISTANCE.get();
        return distance * distance;
    }

    public static long lockdownKillTimeoutTicks() {
        return secondsToTicks(LOCKDOWN_KILL_TIMEOUT_SECONDS.get());
    }

    public static double lockdownRadiusSquared() {
        double radius = LOCKDOWN_RADIUS.get();
        return radius * radius;
    }

    /**
     * Taking the max keeps the exit radius from falling below the lockdown radius. For example, an
     * exit of 50 with a radius of 96 gives 96, and the defaults of 112 and 96 give 112.
     */
    public static double lockdownExitRadius() {
        return Math.max(LOCKDOWN_EXIT_RADIUS.get(), LOCKDOWN_RADIUS.get());
    }

    public static double lockdownExitRadiusSquared() {
        double radius = lockdownExitRadius();
        return radius * radius;
    }

    /**
     * Takes the wider of radius + 32 and exit radius + 16. With the defaults both come to 128.
     * With an exit of 200 the result is 216.
     */
    public static double lockdownCleanupRadius() {
        return Math.max(LOCKDOWN_RADIUS.get() + 32.0, lockdownExitRadius() + 16.0);
    }

    /**
     * The default vertical range of 48 gives 64.
     */
    public static double lockdownCleanupVerticalRange() {
        return LOCKDOWN_VERTICAL_RANGE.get() + 16.0;
    }

    /**
     * The smallest allowed duration, 0.05 s, comes to exactly 1 tick.
     */
    public static long adrenalineDurationTicks() {
        return secondsToTicks(ADRENALINE_DURATION_SECONDS.get());
    }

    /**
     * Unlike secondsToTicks there is no minimum of one tick, so zero seconds yields 0 and turns
     * indirect attribution off. The default of 15 s gives 300 ticks.
     */
    public static long indirectAttributionTicks() {
        double seconds = INDIRECT_ATTRIBUTION_SECONDS.get();
        if (seconds <= 0.0) {
            return 0L;
        }
        return Math.round(seconds * 20.0);
    }
}
