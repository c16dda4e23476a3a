/*
 * Decides whether text read from a photo of an ID card is plausible as a Philippine government ID.
 * clean normalises the text into single-spaced uppercase words padded with a space on both ends,
 * and count then counts how many keywords appear as whole words. looksLikeId combines the issuer
 * count with either the front-label or back-label count, using a different threshold for each
 * side.
 */
package com.brisalix.imergency;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Checks whether OCR text looks like a Philippine government ID by counting
 * issuer and field-label keywords.
 */
public final class IdTextCheck {

    /**
     * Written in the same form clean produces (uppercase, spaces for punctuation), since they are
     * matched against cleaned text; "DRIVER S LICENSE" is how an apostrophe in the printed words
     * ends up.
     */
    private static final String[] ISSUERS = {
            // --- issuing authorities -------------------------------------
            "REPUBLIKA NG PILIPINAS", "REPUBLIC OF THE PHILIPPINES",
            "PILIPINAS", "PHILIPPINES",
            "PHILSYS", "PAMBANSANG PAGKAKAKILANLAN", "PHILIPPINE IDENTIFICATION", "NATIONAL ID",
            "LAND TRANSPORTATION", "DRIVERS LICENSE", "DRIVER S LICENSE", "NON PROFESSIONAL", "LTO",
            "UMID", "UNIFIED MULTI PURPOSE", "SOCIAL SECURITY SYSTEM", "GSIS",
            "PHILHEALTH", "PHILIPPINE HEALTH INSURANCE",
            "POSTAL IDENTITY", "PHLPOST", "PHILIPPINE POSTAL",
            "COMELEC", "COMMISSION ON ELECTIONS", "VOTER",
            "PROFESSIONAL REGULATION",
            "PAG IBIG", "PAGIBIG", "HOME DEVELOPMENT MUTUAL",
            "BUREAU OF INTERNAL REVENUE", "TAXPAYER",
            "PASSPORT", "PASAPORTE",
            "SENIOR CITIZEN", "PERSONS WITH DISABILITY", "OSCA",
            "BARANGAY", "MUNICIPALITY",
            // --- local place names ---------------------------------------
            "BALETE", "BATANGAS"
    };

    /**
     * Short keys overlap with longer ones: text holding "LAST NAME" also matches "NAME", so it
     * scores two labels.
     */
    private static final String[] FRONT_LABELS = {
            "APELYIDO", "LAST NAME", "SURNAME",
            "GIVEN NAME", "GIVEN NAMES", "MGA PANGALAN", "FIRST NAME", "MIDDLE NAME",
            "GITNANG APELYIDO", "DATE OF BIRTH", "PETSA NG KAPANGANAKAN", "BIRTH DATE",
            "SEX", "KASARIAN", "NATIONALITY", "NASYONALIDAD",
            "ID NO", "CRN", "LICENSE NO", "EXPIRATION DATE", "VALID UNTIL",
            "ADDRESS", "TIRAHAN", "NAME"
    };

    // Labels printed on the BACK of Philippine IDs; a back photo is checked
    // against these instead of the front labels.
    private static final String[] BACK_LABELS = {
            "SIGNATURE", "LAGDA",
            "ADDRESS", "TIRAHAN",
            "BLOOD TYPE", "URI NG DUGO",
            "MARITAL STATUS", "KATAYUANG SIBIL",
            "PLACE OF BIRTH", "LUGAR NG KAPANGANAKAN",
            "DATE OF ISSUE", "PETSA NG PAGKAKAISYU",
            "IN CASE OF EMERGENCY", "NOTIFY",
            "CONDITIONS", "RESTRICTIONS",
            "IF FOUND", "PLEASE RETURN",
            // --- filler printed on the back of the card ------------------
            "THIS CARD", "PROPERTY OF", "NON TRANSFERABLE", "VALID",
            "HEIGHT", "WEIGHT", "EYES COLOR",
            "TIN", "CONTACT", "AGENCY CODE",
            "SECURITY FEATURES"
    };

    private IdTextCheck() {}

    /** Uppercases, strips accents/punctuation, and pads with spaces for word-boundary matching. */
    public static String clean(String text) {
        // A single space contains no padded key, so null text scores zero everywhere.
        if (text == null) return " ";
        // NFD splits accented letters into a base letter and combining marks, and the marks are
        // removed, so "Ñ" becomes "N" and survives the next step.
        String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Each run of other characters becomes one space, so "Date of Birth:" becomes "DATE OF
        // BIRTH" and line breaks turn into word gaps.
        s = s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", " ").trim();
        return " " + s + " ";
    }

    /**
     * Each key counts once however often it appears, and nested keys such as "PILIPINAS" inside
     * "REPUBLIKA NG PILIPINAS" both count.
     */
    private static int count(String c, String[] keys) {
        int n = 0;
        for (String k : keys) if (c.contains(" " + k + " ")) n++;
        return n;
    }

    /**
     * @param ocr    raw text recognised in the photo
     * @param isFront true for the front, false for the back — the front shows
     *                issuer + printed labels, the back shows mostly static fillers.
     */
    public static boolean looksLikeId(String ocr, boolean isFront) {
        String c = clean(ocr);
        int issuers = count(c, ISSUERS);
        if (isFront) {
            int labels = count(c, FRONT_LABELS);
            // Example: "REPUBLIKA NG PILIPINAS" plus "APELYIDO" passes as issuer plus label; three
            // labels with no issuer also pass, as do three issuers with no label.
            return (issuers >= 1 && labels >= 1) || issuers >= 3 || labels >= 3;
        } else {
            // Back: accept two back labels, or one back label plus an issuer.
            int labels = count(c, BACK_LABELS);
            // Example: "SIGNATURE" and "BLOOD TYPE" pass; "SIGNATURE" alone fails unless an issuer
            // such as "LTO" also appears.
            return labels >= 2 || (labels >= 1 && issuers >= 1);
        }
    }
}
