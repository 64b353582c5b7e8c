package com.jalmerel.companion;

import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * The name pools humans are named from. A name outside the current pools (from older saves) is
 * replaced once, see {@link #inCurrentPools} and {@link #replacementSurname}.
 */
public final class HumanNames {

    /**
     * Names can be added safely. Removing a name marks saves that use it as outside the pools.
     * Changing the surname list also changes every replacement surname.
     */
    private static final List<String> MALE = List.of(
            "Adrian", "Alex", "Ben", "Carlos", "Daniel", "David", "Elias", "Felix", "Gabriel", "Hugo",
            "Ivan", "Jonas", "Leon", "Lucas", "Marco", "Mateo", "Nico", "Oscar", "Paul", "Rafael",
            "Samuel", "Simon", "Theo", "Tomas", "Victor");
    private static final List<String> FEMALE = List.of(
            "Alice", "Anna", "Bianca", "Clara", "Daria", "Elena", "Emma", "Eva", "Helena", "Ines",
            "Irene", "Julia", "Laura", "Lena", "Lucia", "Maria", "Marta", "Mila", "Nina", "Olivia",
            "Rosa", "Sara", "Sofia", "Vera", "Zoe");
    private static final List<String> SURNAMES = List.of(
            "Alvarez", "Baker", "Bauer", "Bianchi", "Carter", "Costa", "Dubois", "Ferreira", "Fischer", "Garcia",
            "Hansen", "Jensen", "Keller", "Kowalski", "Lambert", "Lopez", "Martin", "Moreau", "Novak", "Olsen",
            "Petrov", "Rossi", "Silva", "Weber", "Young");

    private HumanNames() {}

    public static String first(RandomSource random, boolean female) {
        List<String> pool = female ? FEMALE : MALE;
        return pool.get(random.nextInt(pool.size()));
    }

    public static String surname(RandomSource random) {
        return SURNAMES.get(random.nextInt(SURNAMES.size()));
    }

    /** A surname from the current pool standing in for {@code old}; the same old name always gives the same one. */
    public static String replacementSurname(String old) {
        // String hash codes are defined by Java, so the result is stable between runs. floorMod
        // keeps negative hashes in range: a hash of -3 gives index 22, "Silva".
        return SURNAMES.get(Math.floorMod(old.hashCode(), SURNAMES.size()));
    }

    /** Whether the first name is in the pool for the gender and the surname, unless empty, in the surname pool. */
    public static boolean inCurrentPools(String first, String surname, boolean female) {
        // The first name must be in the pool for the stored gender; a name from the other gender's
        // pool fails. An empty surname passes.
        return (female ? FEMALE : MALE).contains(first) && (surname.isEmpty() || SURNAMES.contains(surname));
    }
}
