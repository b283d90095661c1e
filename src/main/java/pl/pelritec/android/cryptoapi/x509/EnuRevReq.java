package pl.pelritec.android.cryptoapi.x509;

/**
 * Enumeracja wartości określających sposób weryfikacji statusu certyfikatu
 */
public enum EnuRevReq {

    /**
     * Each value equals the constant's ordinal, and fromInt relies on this. Reordering or
     * inserting constants changes which number maps to which check.
     */
    clrCheck(0),
    ocspCheck(1),
    bothCheck(2),
    eitherCheck(3),
    noCheck(4),
    other(5);

    private final int value;

    private EnuRevReq(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    /**
     * Konstruuje enumerację z liczby
     *
     * @param ord liczba reprezentujaca ords
     * @return enumeracja
     * @throws IllegalArgumentException Kiedy ord nie spełnia warunku 0 <= ord < enuRevReq.length
     */
    public static EnuRevReq fromInt(int ord) {
        if (!(ord >= 0 && ord < EnuRevReq.values().length))
            throw new IllegalArgumentException("ord should satisfy the condition 0 <= ord < " + EnuRevReq.values().length);
        // Indexes by ordinal, which matches getValue only while the values stay 0..n-1 in
        // declaration order.
        return EnuRevReq.values()[ord];
    }

}
