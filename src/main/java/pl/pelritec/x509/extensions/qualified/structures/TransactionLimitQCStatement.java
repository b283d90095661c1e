package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

import java.math.BigInteger;

/**
 * Informacja zawarta w polu QCStatements dotyczaca wartosciowych ograniczen uzytecznosci podpisow kwalifikowanych
 *
 * @see QCStatement
 */
public class TransactionLimitQCStatement extends QCStatementInfo {

    /**
     * Wartość statementID dla tejże informacji (OID: 0.4.0.1862.1.2)
     */
    public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.2",
            "TransactionLimitQCStatement");

    /**
     * Kod waluty PLN
     */
    public static final String CURRENCY_CODE_PLN = "PLN";

    /**
     * Kod waluty ISO 4217. Domyślnie "PLN"
     */
    private String iso4217CurrencyCodeAlphabetic = CURRENCY_CODE_PLN; //defult value

    /**
     * Wartosc kwoty limitu. Domyslnie 0
     */
    private BigInteger amount = new BigInteger("0");

    /**
     * Wartosc wykladnika limitu. Domyslnie 0
     */
    private BigInteger exponent = new BigInteger("0");

    //===================================================================+
    // Deklaracja konstruktorów								             |
    //===================================================================+

    /**
     * Konstruktor tworzy obiekt domyślny. Nie powinien być używany do tworzenia obiektów obsługiwanych przez funkcje operujace na tego typu obiektach.
     */
    public TransactionLimitQCStatement() {
        super();
        // Each construction maps statementID to this class in QCStatement's registry, so
        // QCStatement can build this class when it decodes a statement with this OID.
        QCStatement.register(statementID, TransactionLimitQCStatement.class);
    }

    /**
     * Przeciazony konstruktor sluzacy do ustawiania wartosci poszczegolnych pol obiektu.
     *
     * @param currencyCodeAlphabetic
     * @param newAmount
     * @param newExponent
     */
    public TransactionLimitQCStatement(String currencyCodeAlphabetic, BigInteger newAmount, BigInteger newExponent) {
        // this() runs first, so the registration stays in place even when one of the checks below
        // throws.
        this();
        // Only the length is checked: any three characters are accepted, in any case.
        if (currencyCodeAlphabetic == null || currencyCodeAlphabetic.length() != 3)
            throw new IllegalArgumentException("invalid currencyCodeAlphabetic");
        // BigInteger.compareTo returns -1, 0 or 1, so this rejects only negative amounts. Zero is
        // accepted, matching the field default.
        if (newAmount == null || newAmount.compareTo(BigInteger.ZERO) == -1)
            throw new IllegalArgumentException("invalid amount");
        // Any exponent is accepted, including a negative one, as long as it is not null.
        if (newExponent == null)
            throw new IllegalArgumentException("invalid exponent");
        iso4217CurrencyCodeAlphabetic = currencyCodeAlphabetic;
        amount = newAmount;
        exponent = newExponent;
    }

    //===================================================================+
    // Deklaracja metod zwiazanych z zakodowaniem / dekodowaniem obiektu |
    //===================================================================+

    /**
     * Metoda zwraca ObjectID rozszerzenia QCStatements
     */
    public ObjectID getStatementID() {
        return statementID;
    }

    /**
     * Metoda sluzaca do dekodowania obiektu.
     *
     * @param obj Obiekt typu ASN1Object zawierajacy zakodowana strukture "TransactionLimitQCStatement"
     * @throws CodingException Wyjatek wyrzucany jesli dekodowaniu towarzyszyly jakas bledy.
     */
    public void decode(ASN1Object obj) throws CodingException {
        // Components are read by position: 0 is the currency, 1 the amount and 2 the exponent. The
        // currency must be a PrintableString, and its length is not checked here.
        if (obj.getComponentAt(0) instanceof PrintableString) {
            this.iso4217CurrencyCodeAlphabetic = (String) obj.getComponentAt(0).getValue();
        } else {
            StringBuffer sb = new StringBuffer("Błąd dekodowania sktuktury MonetaryValue");
            sb.append(" Brak pola currency w spodziewanym miejscu.");
            throw new CodingException(sb.toString());
        }
        // Every exception in this block, including the specific CodingExceptions thrown below, is
        // replaced by one generic message. Callers never see which field failed.
        try {
            if (obj.getComponentAt(1) instanceof INTEGER) {
                this.amount = (BigInteger) ((INTEGER) obj.getComponentAt(1)).getValue();
            } else {
                StringBuffer sb = new StringBuffer("Błąd dekodowania sktuktury MonetaryValue.");
                sb.append(" Brak pola amount w spodziewanym miejscu.");
                throw new CodingException(sb.toString());
            }
            if (obj.getComponentAt(2) instanceof INTEGER) {
                this.exponent = (BigInteger) ((INTEGER) obj.getComponentAt(2)).getValue();
            } else {
                StringBuffer sb = new StringBuffer("Błąd dekodowania sktuktury MonetaryValue.");
                sb.append(" Brak pola exponent w spodziewanym miejscu.");
                throw new CodingException(sb.toString());
            }
        } catch (Exception e) {
            throw new CodingException("Błąd parsowanie struktury MonetaryValue.");
        }
    }

    /**
     * Metoda sluzaca do generowania sekwencji ASN.1 z obiektu.
     */
    public ASN1Object toASN1Object() {
        // The encoding order must stay the same as the positions decode reads, or a round trip
        // would assign the values to the wrong fields.
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new PrintableString(iso4217CurrencyCodeAlphabetic));
        seq.addComponent(new INTEGER(amount));
        seq.addComponent(new INTEGER(exponent));
        return seq;
    }

    //===================================================================+
    // 		    Deklaracja wlasnosci obiektu							 |
    //===================================================================+

    /**
     * Metoda ustawiajaca kod waluty w obiekcie (ISO4217)
     *
     * @param currencyCodeAlphabetic
     */
    public void setCurrencyCode(String currencyCodeAlphabetic) {
        if (currencyCodeAlphabetic == null || currencyCodeAlphabetic.length() != 3)
            throw new IllegalArgumentException("invalid currencyCodeAlphabetic");
        this.iso4217CurrencyCodeAlphabetic = currencyCodeAlphabetic;
    }

    /**
     * Metoda odczytujaca kod waluta (ISO4217) z obiektu wygenerowany w postaci stringa
     */
    public String getCurrencyCode() {
        return this.iso4217CurrencyCodeAlphabetic;
    }

    /**
     * Metoda ustawiajaca wielkosc kwoty ogrniczenia
     */
    public void setAmount(BigInteger newAmount) {
        if (newAmount == null || newAmount.compareTo(BigInteger.ZERO) == -1)
            throw new IllegalArgumentException("invalid amount");
        this.amount = newAmount;
    }

    /**
     * Metoda odczytuje wartosc kwoty ograniczenia
     */
    public BigInteger getAmount() {
        return this.amount;
    }

    /**
     * Metoda ustawiajaca wartosc wykladnia wykorzystywana przy ograniczeniach
     */
    public void setExponent(BigInteger newExponent) {
        if (newExponent == null)
            throw new IllegalArgumentException("invalid exponent");
        this.exponent = newExponent;
    }

    /**
     * Metoda odczytujaca wartosc wykladnika wykorzystywanego przy ograniczeniach
     */
    public BigInteger getExponent() {
        return this.exponent;
    }

    //===================================================================+
    // 	Przeciazenie metod z klasy Object									 |
    //===================================================================+

    /**
     * Metoda zwraca obiekt w postaci stringa
     */
    public String toString() {
        // The output starts with a newline, so it can be appended directly after a label.
        StringBuffer sb = new StringBuffer();
        sb.append("\ncurrencyCode: ");
        sb.append(this.iso4217CurrencyCodeAlphabetic);
        sb.append("\namount: ");
        sb.append(this.amount.toString());
        sb.append("\nexponent: ");
        sb.append(this.exponent.toString());
        return sb.toString();
    }
}
