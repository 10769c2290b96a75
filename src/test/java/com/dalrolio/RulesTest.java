/*
 * Robolectric tests of the app's standalone rules. They cover field and form validation, the MD5
 * request signature, shop and merchant sort orders, bracket colouring into HTML, distance in
 * miles, date and time conversions, and what callers get when the server cannot be reached. Each
 * test calls the helpers directly with hand-built inputs and compares the results against fixed
 * expected values. Private helpers make EditTexts, Locations, merchants parsed from JSON by
 * Jackson, and reference MD5 hex. Two tests assign static Constants fields (AppResources and
 * SERVER_URL), which stay set in that process after the test ends.
 */
package com.dalrolio;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.*;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

import android.app.Application;
import android.location.Location;
import android.widget.CheckBox;
import android.widget.EditText;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dalrolio.apis.ServerCall;
import com.dalrolio.bl.*;
import com.dalrolio.common.dtos.*;
import com.dalrolio.common.utils.*;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * JUnit applies this rule around every test method here, as in ShopJobsTest.
     */
    @Rule
    public final Harness.Backend backend = new Harness.Backend();
    /**
     * The Robolectric application is the context for the widgets and the source of the expected
     * error strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void validatorsAcceptOnlyWellFormedFields() {
        // Seven to fifteen digits pass, with or without a leading plus; six or sixteen digits, or
        // a hyphen anywhere, fail.
        assertTrue(MyValidator.isValidMobNumber("1234567"));
        assertTrue(MyValidator.isValidMobNumber("+123456789012345"));
        assertFalse(MyValidator.isValidMobNumber("123456"));
        assertFalse(MyValidator.isValidMobNumber("1234567890123456"));
        assertFalse(MyValidator.isValidMobNumber("809-5550100"));
        // An address needs a dot in the domain part and no spaces.
        assertTrue(MyValidator.isValidEmail("ana.perez@mail.com"));
        assertFalse(MyValidator.isValidEmail("ana@mail"));
        assertFalse(MyValidator.isValidEmail("ana perez@mail.com"));
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
        // Today passes, so the upper bound includes the current date; tomorrow, an impossible day
        // such as February 30, a one-digit month and a slash format all fail.
        assertTrue(MyValidator.isValidDOB(ymd.format(new Date())));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertFalse(MyValidator.isValidDOB(ymd.format(tomorrow.getTime())));
        assertFalse(MyValidator.isValidDOB("2001-02-30"));
        assertFalse(MyValidator.isValidDOB("1990-1-05"));
        assertFalse(MyValidator.isValidDOB("12/31/1990"));
    }

    @Test
    public void formValidatorMarksEachBadField() {
        // City is left empty yet the form still validates, so that field is optional.
        EditText first = field("Ana"), pass = field("secret123"), last = field("Perez"), phone = field("8095550199"),
                mail = field("ana@mail.com"), city = field(""), dob = field("1990-12-31"), gender = field("Mujer"),
                id = field("0011");
        CheckBox terms = new CheckBox(app);
        terms.setChecked(true);
        assertTrue(UIValidator.registerValidator(first, pass, last, phone, mail, city, dob, app.getResources(), terms, gender, id));
        // A null terms box skips the terms check rather than failing it.
        assertTrue("edit form has no terms box", UIValidator.registerValidator(first, pass, last, phone, mail, city, dob,
                app.getResources(), null, gender, id));
        for (EditText e : Arrays.asList(first, pass, last, phone, mail, city, dob, gender, id))
            assertNull(e.getError());
        assertNull(terms.getError());

        // Five fields are broken at once and each gets its own error, so the validator checks
        // every field instead of stopping at the first bad one; the fields left alone stay without
        // an error.
        first.setText("");
        phone.setText("123456");
        dob.setText("2999-01-01");
        gender.setText("");
        terms.setChecked(false);
        assertFalse(UIValidator.registerValidator(first, pass, last, phone, mail, city, dob, app.getResources(), terms, gender, id));
        assertEquals(app.getString(R.string.er_valid_fname), first.getError().toString());
        assertEquals(app.getString(R.string.er_valid_phone), phone.getError().toString());
        assertEquals(app.getString(R.string.er_valid_dob), dob.getError().toString());
        assertEquals(app.getString(R.string.er_valid_gender), gender.getError().toString());
        assertEquals(app.getString(R.string.er_ch_termsConditions), terms.getError().toString());
        assertNull(last.getError());
        assertNull(mail.getError());
    }

    @Test
    public void signatureIsMd5OfSortedNamesAndValues() throws Exception {
        List<MyValuePair> pairs = new ArrayList<MyValuePair>();
        pairs.add(new MyValuePair("user_id", "7"));
        pairs.add(new MyValuePair("phone", "8095550100"));
        pairs.add(new MyValuePair("password", "secret123"));
        // A null value adds only its name to the signed text: the expected string has "category"
        // followed directly by "password".
        pairs.add(new MyValuePair("category", null));
        String unsorted = MD5Generator.getSignature(pairs);
        // getSignature joins names and values in list order without sorting, so callers must sort
        // by name first; the unsorted list gives a different hash.
        Collections.sort(pairs, MyValuePair.NameComparator);
        String sig = MD5Generator.getSignature(pairs);
        assertEquals(md5("categorypasswordsecret123phone8095550100user_id7"), sig);
        assertNotEquals(sig, unsorted);
        // An empty list hashes the empty string.
        assertEquals(md5(""), MD5Generator.getSignature(new ArrayList<MyValuePair>()));
    }

    @Test
    public void comparatorsOrderShopsAndMerchants() throws Exception {
        List<ShopDto> shops = new ArrayList<ShopDto>();
        // Distances compare as numbers, so "9.5" comes before "10" even though it sorts after it
        // as text; null and empty distances go to the end.
        for (String d : new String[] { null, "10", "", "9.5", "0.25" }) {
            ShopDto s = new ShopDto();
            s.setDistance(d);
            shops.add(s);
        }
        Collections.sort(shops, ShopDto.distanceComparator);
        assertEquals("0.25", shops.get(0).getDistance());
        assertEquals("9.5", shops.get(1).getDistance());
        assertEquals("10", shops.get(2).getDistance());
        assertTrue(shops.get(3).getDistance() == null || shops.get(3).getDistance().isEmpty());

        List<MyDealsDto> m = new ArrayList<MyDealsDto>(Arrays.asList(
                merchant("apple", null, "2"), merchant("banana", "10", "10"), merchant("Cherry", "9.5", null)));
        // Cherry at 9.5 comes before banana at 10, and apple with no distance goes last.
        Collections.sort(m, MyDealsDto.locationComperator);
        assertEquals(Arrays.asList("Cherry", "banana", "apple"), names(m));
        // Names compare ignoring case: plain String order would put "Cherry" first, since upper
        // case sorts before lower.
        Collections.sort(m, MyDealsDto.nameComperator);
        assertEquals(Arrays.asList("apple", "banana", "Cherry"), names(m));
        // Active deals sort from most to fewest as numbers, 10 before 2, with the missing count
        // last.
        Collections.sort(m, MyDealsDto.activeDealsComparator);
        assertEquals(Arrays.asList("banana", "apple", "Cherry"), names(m));
    }

    @Test
    public void colorStringColoursBracketedParts() {
        ColorStringMaker maker = new ColorStringMaker();
        // Null and empty input give null, not an empty string.
        assertNull(maker.getColoredString(null));
        assertNull(maker.getColoredString(""));
        // Each bracketed part loses its brackets and is wrapped in a green font tag; the text
        // outside stays as it is.
        assertEquals("Get <font color=\"#8CC63F\">20%</font> off <font color=\"#8CC63F\">drinks</font>",
                maker.getColoredString("Get [20%] off [drinks]"));
        // An ampersand outside the brackets is escaped to &amp; so the result is valid HTML.
        assertEquals("Fish &amp; chips <font color=\"#8CC63F\">2x1</font>", maker.getColoredString("Fish & chips [2x1]"));
    }

    @Test
    public void distanceIsInMiles() {
        // One degree of latitude is about 68.7 miles; at latitude 60 a degree of longitude is half
        // as long, since cos 60° is 0.5, giving about 34.6.
        assertEquals(68.7, DistanceCalculator.getDistance(at(0, 0), at(1, 0)), 0.3);
        assertEquals(34.6, DistanceCalculator.getDistance(at(60, 0), at(60, 1)), 0.3);
        assertEquals(0, DistanceCalculator.getDistance(at(18.47, -69.9), at(18.47, -69.9)), 1e-9);
    }

    @Test
    public void timeFormaterConvertsDatesAndTwelveHourTimes() throws Exception {
        Calendar c = Calendar.getInstance();
        // Times are 12-hour with an AM/PM marker: 07:30 PM reads as hour 19 and formats back to
        // the same text.
        c.setTime(TimeFormater.stringToTime("07:30 PM"));
        assertEquals(19, c.get(Calendar.HOUR_OF_DAY));
        assertEquals("07:30 PM", TimeFormater.TimeToString(c.getTime()));
        // A 24-hour time gives null instead of throwing.
        assertNull(TimeFormater.stringToTime("19:30"));
        // 12:15 AM is hour 0 and 12:15 PM is hour 12, the usual 12-hour rule.
        c.setTime(TimeFormater.concatDateAndTime("2014-03-05", "12:15 AM"));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        c.setTime(TimeFormater.concatDateAndTime("2014-03-05", "12:15 PM"));
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
        // 5 March 2014 fell on a Wednesday; the day of month has no leading zero.
        assertEquals("Wed, 5", TimeFormater.weekNameWithDate(c.getTime()));
        assertEquals("5 Mar 2014", TimeFormater.FormatDate("2014-03-05"));
        assertEquals("31 Dec 2014", TimeFormater.FormatDate("2014-12-31"));
        assertEquals("2014-12-31", TimeFormater.DateToString(TimeFormater.stringToDate("2014-12-31")));
        // A date not in yyyy-MM-dd form gives null.
        assertNull(TimeFormater.stringToDate("31/12/2014"));
        // Set before the slash-date call; AppResources is static, so the value outlives this test.
        Constants.AppResources = app.getResources();
        assertEquals("05/03/2014", TimeFormater.formateSlashDate("2014-03-05"));
        // Converts month/day/year to yyyy-MM-dd and maps null to an empty string; unlike the other
        // parsers, a wrong format throws ParseException instead of giving null.
        assertEquals("1990-12-31", TimeFormater.fbDateConvertion("12/31/1990"));
        assertEquals("", TimeFormater.fbDateConvertion(null));
        try {
            TimeFormater.fbDateConvertion("1990-12-31");
            fail("ParseException expected");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void unreachableServerGivesCallersTheirErrorBranch() throws Exception {
        // Binding to port 0 takes a free loopback port; closing the socket leaves nothing
        // listening there, so every connection below is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        // SERVER_URL is static, so every ServerCall and manager below uses the closed port.
        Constants.SERVER_URL = "http://127.0.0.1:" + port + "/";
        // getURL and Register report the failure as an empty string, while postURL and
        // LoginManager.login let the IOException out.
        assertEquals("", ServerCall.getURL("get_deals_merchant", "{}"));
        assertEquals("", ServerCall.Register("register_user", "{}", null, null));
        try {
            ServerCall.postURL("login", "{}");
            fail("IOException expected");
        } catch (IOException expected) {
        }
        try {
            new LoginManager(null).login(new LoginDto());
            fail("IOException expected");
        } catch (IOException expected) {
        }
        RegisterDto register = new RegisterDto();
        register.setCellphone("8095550199");
        // The other managers turn the failure into null or false, and a null context is enough for
        // these paths.
        assertNull(new RegisterManager(null).register(register, null, null));
        DealsArgsDto deals = new DealsArgsDto();
        deals.setMerchant_id("1");
        assertNull(new DealsManager().getDeals(deals));
        assertFalse(new FacebookManager().pushFBTocken("token", "2030-01-01", "1"));
    }

    private EditText field(String text) {
        EditText e = new EditText(app);
        e.setText(text);
        return e;
    }

    private static Location at(double lat, double lng) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /**
     * A null distance or count is written as bare JSON null, not a quoted string, so the DTO
     * receives null.
     */
    private static MyDealsDto merchant(String name, String distance, String active) throws IOException {
        String json = "{\"merchant_info\":{\"business_name\":\"" + name + "\",\"distance\":"
                + (distance == null ? null : "\"" + distance + "\"") + ",\"active_deals\":"
                + (active == null ? null : "\"" + active + "\"") + "}}";
        return new ObjectMapper().readValue(json, MyDealsDto.class);
    }

    private static List<String> names(List<MyDealsDto> list) {
        List<String> names = new ArrayList<String>();
        for (MyDealsDto d : list)
            names.add(d.getMerchant_info().getBusiness_name());
        return names;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x on a Byte formats its eight bits unsigned, so each byte gives exactly two
        // lower-case hex digits, the form the signature is compared in.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
