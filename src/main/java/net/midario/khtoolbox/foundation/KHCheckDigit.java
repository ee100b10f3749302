package net.midario.khtoolbox.foundation;

/**
 * Class that handles creating and validating checks digits on transmitted
 * numbers.
 * 
 */
public class KHCheckDigit {

    // initialize default modulus value
    public static int DefaultModulus = 10;

    /**
     * Gets the check digit for a number without a check digit.
     * 
     * @param numberWihtoutCheckDigit
     * @return
     */
    public static int CheckDigitForSequence(
	    String numberWihtoutCheckDigit) {
	// Tries digits 0 to 8 in order and returns the first that makes the number valid. 9 is
	// returned without being checked.
	if (ValidNumber(numberWihtoutCheckDigit + "0")) {
	    return 0;
	}
	if (ValidNumber(numberWihtoutCheckDigit + "1")) {
	    return 1;
	}
	if (ValidNumber(numberWihtoutCheckDigit + "2")) {
	    return 2;
	}
	if (ValidNumber(numberWihtoutCheckDigit + "3")) {
	    return 3;
	}
	if (ValidNumber(numberWihtoutCheckDigit + "4")) {
	    return 4;
	}
	if (ValidNumber(numberWihtoutCheckDigit + "5")) {
	    return 5;
	}
	if (ValidNumber(numberWihtoutCheckDigit + "6")) {
	    return 6;
	}
	if (ValidNumber(numberWihtoutCheckDigit + "7")) {
	    return 7;
	}
	if (ValidNumber(numberWihtoutCheckDigit + "8")) {
	    return 8;
	}

	return 9;
    }

    /**
     * Determines if a number is a valid number according to the method.
     * 
     * @param number
     * @return
     */
    public static boolean ValidNumber(String number) {
	// Uses the public, non-final DefaultModulus, so changing it affects every one-argument caller.
	return ValidNumber(number, DefaultModulus);
    }

    /**
     * Overloaded method to accept a custom modulus
     * 
     * @param number
     * @param modulus
     * @return True if the number is valid
     */
    public static boolean ValidNumber(String number, int modulus) {
	boolean result = false;
	try {
	    // Any exception counts as invalid, e.g. a non-digit character or a modulus of 0.
	    if ((KHCheckDigit.SumFormula(number) % modulus == 0)) {
		result = true;
	    }
	} catch (Exception e) {
	    result = false;
	}

	return result;
    }

    /**
     * Standard check digit sum formula
     * 
     * @param number
     * @return
     */
    private static int SumFormula(String number) {

	// An empty string sums to 0, so ValidNumber("") is true.
	if (number != null && number.length() > 0) {
	    // If any string should have only one character, return that
	    // character as an integer
	    if (number.length() == 1) {
		// A non-digit single character throws NumberFormatException here, which ValidNumber turns
		// into false.
		return new Integer(number).intValue();
	    }

	    // separate the string into three parts: the leading digits,
	    // the second to last digit and the last digit
	    String part1 = number.substring(0, number.length() - 2);
	    String part2 = number.substring(number.length() - 2,
		    number.length() - 1);
	    String part3 = number.substring(number.length() - 1,
		    number.length());

	    return SumFormula(part1) + DoubleAdd(part2)
		    + new Integer(part3).intValue();
	}

	return 0;
    }

    /**
     * Returns the sum of the digits of the number times two (no modulus). Ex.,
     * If number = 8, returns 7. If number = 6, returns 3.
     * 
     * @param number
     * @return
     */
    private static int DoubleAdd(String number) {
	if (number != null) {
	    // Only ever called with one character, so the doubled value is at most 18.
	    int iNumber = new Integer(number).intValue();
	    String doubledValue = new Integer(iNumber * 2).toString();

	    // sum together each digit in the double value
	    if (doubledValue.length() > 0) {
		int result = 0;
		for (int i = 0; i <= doubledValue.length() - 1; i++) {
		    result += new Integer(doubledValue.substring(i, i + 1))
			    .intValue();
		}
		return result;
	    }
	}

	return 0;
    }
}
