/**
 * Stand-in for the handset's SMS billing service, which is not rebuilt here. It always answers
 * unpaid, so the story's pay gates refuse; only a test's own call to setPaid makes it answer paid.
 */
public final class Verifier {

    private static boolean paid = false;

    public static boolean verify(String serviceCode, String productCode) {
        return paid;
    }

    /**
     * For tests only: nothing in the game, its start or its settings calls this.
     */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
