package alt.dev.szfoundation;

/**
 * Utility class for number type conversions.
 * 
 * 
 */
public final class SZNumber {

    /**
     * Private constructor.
     */
    private SZNumber() {
        // Intentionally blank.
    }

    /**
     * Verify whether or not a value is valid as a number, this is loosely
     * tested as simply containing just numbers and/or a hyphen (-), a comma
     * (,), or a period (.).
     * 
     * @param value
     *            String that is checked, null values are considered invalid.
     * @return True if the value is valid, false otherwise.
     */
    public static boolean isNumeric(String value) {
        // Only the character set is checked, not position or count: "--1,2." passes and "1e5" does
        // not. Character.isDigit also accepts non-ASCII digits.
        char[] acceptables = { '-', '.', ',' };

        if (value != null) {
            characterLoop: for (char character : value.toCharArray()) {
                if (!Character.isDigit(character)) {
                    for (char acceptable : acceptables) {
                        if (character == acceptable) {
                            continue characterLoop;
                        }
                    }

                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Return the roman number for a value.
     * 
     * @param value
     *            Integer number to convert.
     * @return Roman numerals or empty string if the number cannot be expressed.
     */
    public static String romanNumberWithValue(int value) {
        int count = Symbols.length;
        StringBuffer romanNumber = new StringBuffer();
        int valueRemaining = value;

        // Greedy: each pass appends one symbol or one subtractive pair, then setting ii to -1
        // restarts the scan at M. Values of zero or below give an empty string. There is no upper
        // limit, so 4000 gives MMMM.
        while (valueRemaining > 0) {
            for (int ii = 0; ii < count; ii++) {
                if (Symbols[ii].value <= valueRemaining) {
                    int secondaryIndex = ii + ii % 2;

                    // Subtractive notation, e.g. IV, IX, XL, CM.
                    if (ii > 0 && secondaryIndex < count
                            && Symbols[ii - 1].value - Symbols[secondaryIndex].value <= valueRemaining) {
                        romanNumber.append(Symbols[secondaryIndex].symbol);
                        romanNumber.append(Symbols[ii - 1].symbol);
                        valueRemaining -= Symbols[ii - 1].value - Symbols[secondaryIndex].value;
                        ii = -1;
                    } else {
                        romanNumber.append(Symbols[ii].symbol);
                        valueRemaining -= Symbols[ii].value;
                        ii = -1;
                    }
                }
            }
        }

        return romanNumber.toString();
    }

    /**
     * Return the spoken number for a value.
     * 
     * @param value
     *            Integer number to convert.
     * @return Spoken number.
     */
    public static String spokenNumberWithValue(int value) {
        // Walks three-digit groups from billions down, and count picks the scale word from Bases
        // (4 billion, 3 million, 2 thousand, 1 none). Example 1215: "one thousand " then "two
        // hundred " then, since the tens digit is 1, "fifteen ". Every word keeps its trailing
        // space.
        int length = (int) 1e9;
        int grouping = 1000;
        int count = 4;
        int triplet = 0;
        int leastSignificant = 0;
        int mostSignificant = 0;
        StringBuffer valueString = new StringBuffer();

        if (value < 0) {
            valueString.append("minus ");
        }

        value = Math.abs(value);

        while ((length != 0) && (value != 0)) {
            triplet = value / length;
            if (triplet != 0) {
                mostSignificant = triplet / 100;
                if (mostSignificant != 0) {
                    valueString.append(Ones[mostSignificant]);
                    valueString.append(Bases[1]);
                }

                leastSignificant = triplet % 10;
                mostSignificant = (triplet % 100) / 10;

                // A tens digit of 1 selects a teen word and clears the ones digit so it is not
                // spoken twice.
                if ((mostSignificant != 0) && (mostSignificant < 2)) {
                    valueString.append(Teens[leastSignificant]);
                    leastSignificant = 0;
                } else {
                    valueString.append(Tens[mostSignificant]);
                }

                if (leastSignificant != 0) {
                    valueString.append(Ones[leastSignificant]);
                }

                value -= triplet * length;

                if (count > 1) {
                    valueString.append(Bases[count]);
                }
            }

            length /= grouping;
            count -= 1;
        }

        // Only a zero input leaves the buffer empty.
        if (valueString.length() == 0) {
            valueString.append("zero ");
        }

        return valueString.toString();
    }

    /**
     * Provide the suffix (e.g. st, nd, rd, th) for a number.
     * 
     * @param number
     *            Number to examine.
     * @return Suffix string: th, st, nd or rd.
     */
    public static String suffixForValue(int number) {
        String string = String.valueOf(number);
        char lastDigit = string.charAt(string.length() - 1);

        // Last two digits of 11, 12 or 13 take "th" (111th, 212th) before the last-digit rule
        // applies. Negatives use the last character, so -21 gives "st".
        if ((Math.abs(number) % 100 >= 11) && (Math.abs(number) % 100 <= 13)) {
            return "th";
        }

        return (lastDigit == '1') ? "st" : (lastDigit == '2') ? "nd" : (lastDigit == '3') ? "rd"
                : "th";
    }

    /** Numeric base constant values. */
    private static final String[] Ones = { "zero ", "one ", "two ", "three ",
            "four ", "five ", "six ", "seven ", "eight ", "nine ", "ten ", };
    /** Numeric base constant values. */
    private static final String[] Teens = { "ten ", "eleven ", "twelve ",
            "thirteen ", "fourteen ", "fifteen ", "sixteen ", "seventeen ",
            "eighteen ", "nineteen ", };
    /** Numeric base constant values. */
    private static final String[] Tens = { "", "ten ", "twenty ", "thirty ",
            "forty ", "fifty ", "sixty ", "seventy ", "eighty ", "ninety ",
            "hundred ", };
    /** Numeric base constant values. */
    private static final String[] Bases = { "", "hundred ", "thousand ",
            "million ", "billion ", "trillion ", "quadrillion ", };

    /** Roman numeral symbols. */
    private static final Symbol[] Symbols = { new Symbol('M', 1000),
            new Symbol('D', 500), new Symbol('C', 100), new Symbol('L', 50),
            new Symbol('X', 10), new Symbol('V', 5), new Symbol('I', 1), };

    /**
     * Roman numeral symbol/value pair.
     */
    private static final class Symbol {

        /** Roman numeral symbol. */
        char symbol;

        /** Roman numeral value. */
        int value;

        /**
         * Main constructor.
         * 
         * @param symbol
         *            Roman numeral symbol.
         * @param value
         *            Roman numeral value.
         */
        public Symbol(char symbol, int value) {
            this.symbol = symbol;
            this.value = value;
        }
    }
}
