/*
 * Keeps the expression text and changes it on each key through setText, which redraws the primary
 * display and re-evaluates the whole text for the secondary one. Evaluation is a small
 * recursive-descent parser. evaluate resets the shared source and pos, then sum, product, unary
 * and primary each consume their part by advancing pos, lowest precedence first. A leftover
 * character or a parse exception makes the result null, which shows as an empty secondary display.
 */
package com.zennotec.voicecalculator.Activity;

/**
 * Holds the expression that the keys and the voice input build, and shows it on the primary
 * display with its live result on the secondary one. Function markers are one letter and a space
 * ("s " is sin), as formatToDisplayMode expands them; "I" is pi and "e" is e.
 */
public class Calculator {
    private static final String SQRT = "\u221a ";
    private static final String OPERATORS = "+-*/^%";

    private final ActivityCalculator activity;
    private String text = "";
    /**
     * source and pos are the parser's cursor: every parse method shares them, and each evaluate
     * call sets them afresh.
     */
    private String source;
    private int pos;

    public Calculator(ActivityCalculator activity) {
        this.activity = activity;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value;
        activity.displayPrimaryScrollRight(text);
        String result = evaluate(text);
        activity.displaySecondary(result == null ? "" : result);
    }

    public void digit(char c) {
        setText(entry() + c);
    }

    public void decimal() {
        String base = entry();
        int start = base.length();
        // Walks back over the trailing run of digits and dots, so only the number being typed is
        // checked: "1.5+2" becomes "1.5+2.", while "1.52" stays unchanged.
        while (start > 0 && (Character.isDigit(base.charAt(start - 1)) || base.charAt(start - 1) == '.')) {
            start--;
        }
        if (base.indexOf('.', start) < 0) {
            setText(base + '.');
        }
    }

    /** A binary operator; right after another one it takes that one's place. */
    public void numOpNum(char op) {
        // OPERATORS also covers ^ and %, so those are replaced too; "5+" followed by '*' becomes
        // "5*".
        if (!text.isEmpty() && OPERATORS.indexOf(text.charAt(text.length() - 1)) >= 0) {
            setText(text.substring(0, text.length() - 1) + op);
        } else if (!text.isEmpty() || op == '-') {
            setText(text + op);
        }
    }

    public void numOp(char op) {
        if (!text.isEmpty()) {
            setText(text + op);
        }
    }

    public void opNum(char function) {
        // 'A' is written as the root sign plus a space, which evaluate maps back to A; other
        // functions are written as their letter plus a space.
        setText(entry() + (function == 'A' ? SQRT : function + " "));
    }

    public void num(char constant) {
        setText(entry() + constant);
    }

    public void parenthesisLeft() {
        setText(entry() + '(');
    }

    public void parenthesisRight() {
        // Unlike most keys, this appends to the raw text without the entry() check.
        setText(text + ')');
    }

    public void equal() {
        String result = evaluate(text);
        // A text that does not evaluate stays on the primary display as it is.
        if (result != null) {
            text = result;
            activity.displayPrimaryScrollLeft(text);
            activity.displaySecondary("");
        }
    }

    /** Removes the last entry: a function marker as a whole, else one character. */
    public void delete() {
        // The regex matches a text ending in a marker letter plus a space, so "1+s " drops to "1+"
        // in one press; Math.max keeps an empty text empty.
        int n = text.endsWith(SQRT) ? SQRT.length() : text.matches("(?s).*[sctnl] ") ? 2 : 1;
        setText(text.substring(0, Math.max(0, text.length() - n)));
    }

    /** The text to append to: none when it holds letters other than markers, as "Error..." does. */
    private String entry() {
        return activity.isAlpha(text.replaceAll("[sctnl] |[Ie]", "")) ? "" : text;
    }

    /** The formatted value of an expression, or null when it does not evaluate. */
    String evaluate(String expression) {
        // The root sign becomes the one-letter marker A and all spaces go, so "5 00-2" parses as
        // "500-2".
        source = expression.replace(SQRT.trim(), "A").replace(" ", "");
        pos = 0;
        try {
            double value = sum();
            // A parse that stops early, such as on a trailing "%", leaves pos short of the end and
            // gives null. A missing number, as in "12+", makes parseDouble throw, which the catch
            // also turns into null.
            return pos == source.length() ? format(value) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String format(double value) {
        // Whole values under 1e15 print without ".0", so 24.0 prints as "24". Infinities fail the
        // bound and NaN fails the equality, so they print as "Infinity" and "NaN".
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    private char peek() {
        // The 0 char returned at the end matches no operator, which ends every loop below.
        return pos < source.length() ? source.charAt(pos) : 0;
    }

    private boolean eat(char c) {
        if (peek() != c) {
            return false;
        }
        pos++;
        return true;
    }

    private double sum() {
        double value = product();
        while (peek() == '+' || peek() == '-') {
            value = source.charAt(pos++) == '+' ? value + product() : value - product();
        }
        return value;
    }

    private double product() {
        double value = unary();
        while (peek() == '*' || peek() == '/') {
            value = source.charAt(pos++) == '*' ? value * unary() : value / unary();
        }
        return value;
    }

    private double unary() {
        if (eat('-')) {
            return -unary();
        }
        double value = primary();
        // '^' takes its exponent from unary, so it binds right to left and above the sign: "2^3^2"
        // is 2^9 = 512, and "-2^2" is -4.
        return eat('^') ? Math.pow(value, unary()) : value;
    }

    /** A number, a constant, or a bracket or function whose closing bracket may be missing. */
    private double primary() {
        char c = peek();
        double value;
        if (c == 'I' || c == 'e') {
            pos++;
            value = c == 'I' ? Math.PI : Math.E;
        } else if (c == '(' || "sctnlA".indexOf(c) >= 0) {
            pos++;
            // A function's argument is a whole sum, so without brackets it runs on: "s0+1" is
            // sin(0+1). '(' falls to apply's default and returns the sum unchanged. The closing
            // bracket is optional, so "(1+2" gives 3.
            value = apply(c, sum());
            eat(')');
        } else {
            int start = pos;
            while (Character.isDigit(peek()) || peek() == '.') {
                pos++;
            }
            // An empty digit run makes parseDouble throw, which evaluate turns into null.
            value = Double.parseDouble(source.substring(start, pos));
        }
        // Postfix '!' may repeat: "3!!" is 6! = 720.
        while (eat('!')) {
            value = factorial(value);
        }
        return value;
    }

    private static double apply(char function, double value) {
        switch (function) {
            case 's': return Math.sin(value);
            case 'c': return Math.cos(value);
            case 't': return Math.tan(value);
            case 'n': return Math.log(value);
            case 'l': return Math.log10(value);
            case 'A': return Math.sqrt(value);
            default: return value;
        }
    }

    private static double factorial(double value) {
        if (value < 0 || value != Math.rint(value)) {
            return Double.NaN;
        }
        double result = 1;
        // Stopping at 171 bounds the loop; 171! already overflows a double to Infinity, so larger
        // inputs also give Infinity.
        for (int i = 2; i <= Math.min(value, 171); i++) {
            result *= i;
        }
        return result;
    }
}
