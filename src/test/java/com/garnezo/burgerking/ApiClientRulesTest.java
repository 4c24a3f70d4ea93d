/*
 * Pins `ApiClient`'s rules with concrete inputs: the e-mail and code format checks, the card
 * expiry code built from a year/month string, and the Spanish month, weekday and meal-period names
 * derived from date and time strings. Several cases also fix what comes back for input that does
 * not parse.
 */
package com.garnezo.burgerking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The validation and date rules that the checkout, register and order screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientRulesTest {

    @Test
    public void emailNeedsAnAtAndADomainEndingInTwoLetters() {
        assertTrue(ApiClient.isValidEmail("ana.lopez@correo.com.gt"));
        assertFalse(ApiClient.isValidEmail("ana.lopez.correo.com"));
        assertFalse(ApiClient.isValidEmail("ana@correo.c"));
        assertFalse(ApiClient.isValidEmail("ana lopez@correo.com"));
    }

    @Test
    public void nitIsCfInAnyCaseOrLettersAndDigitsWithinTheBounds() {
        // Length bounds are inclusive: 5 and 8 characters pass, 4 and 9 fail. "c/f" passes in
        // lower case, and the hyphen in "123-45" fails.
        assertTrue(ApiClient.isValidCode("c/f", 5, 8));
        assertTrue(ApiClient.isValidCode("AB123", 5, 8));
        assertTrue(ApiClient.isValidCode("AB123456", 5, 8));
        assertFalse(ApiClient.isValidCode("AB12", 5, 8));
        assertFalse(ApiClient.isValidCode("AB1234567", 5, 8));
        assertFalse(ApiClient.isValidCode("123-45", 5, 8));
    }

    @Test
    public void cardExpiryCodeIsTwoDigitYearAndTwoDigitMonth() {
        ApiClient api = ApiClient.getInstance();
        // The code is the year's last two digits followed by the month padded to two, so 2027/3
        // gives "27" + "03". A missing month gives "00", and the two-digit year "27" gives "00"
        // for the year part.
        assertEquals("2703", api.buildCode("2027/3"));
        assertEquals("2711", api.buildCode("2027/11"));
        assertEquals("2700", api.buildCode("2027"));
        assertEquals("0005", api.buildCode("27/5"));
    }

    @Test
    public void monthsAreSpanishAbbreviations() {
        assertEquals("ENE", ApiClient.getMonthAbbreviation("2026-01-15"));
        assertEquals("ABR", ApiClient.getMonthAbbreviation("2026-04-15"));
        assertEquals("AGO", ApiClient.getMonthAbbreviation("2026-08-15"));
        assertEquals("DIC", ApiClient.getMonthAbbreviation("2026-12-13"));
        // A date not in yyyy-MM-dd form gives an empty result rather than an exception.
        assertEquals("", ApiClient.getMonthAbbreviation("13/12/2026"));
    }

    @Test
    public void dayOfMonthHasNoLeadingZeroAndWeekdaysAreSpanish() {
        assertEquals("5", ApiClient.getDayOfMonth("2026-12-05"));
        assertEquals("Domingo", ApiClient.getDayOfWeekName("2026-12-13"));
        assertEquals("Sábado", ApiClient.getDayOfWeekName("2026-12-12"));
        assertEquals("Lunes", ApiClient.getDayOfWeekName("2026-12-14"));
        assertEquals("", ApiClient.getDayOfWeekName("ayer"));
    }

    @Test
    public void mealIsBreakfastUntilElevenAndLunchAfter() {
        assertEquals("Desayuno", ApiClient.getMealPeriod("08:30:00"));
        // 11:00:00 is still breakfast and one second later is lunch. Text that is not a time falls
        // back to breakfast.
        assertEquals("Desayuno", ApiClient.getMealPeriod("11:00:00"));
        assertEquals("Almuerzo", ApiClient.getMealPeriod("11:00:01"));
        assertEquals("Desayuno", ApiClient.getMealPeriod("mediodia"));
    }
}
