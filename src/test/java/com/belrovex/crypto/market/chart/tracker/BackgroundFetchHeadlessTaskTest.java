/*
 * Runs BackgroundFetchHeadlessTask as the scheduler would, against a local price server fed from a
 * JSON file. It checks the notifications posted, the alert files written back and the scheduler's
 * finish log. setUp writes the prices, a German language choice and its message templates, clears
 * the alert files and fixes local time to Wednesday noon. fetch() runs one task through onFetch
 * and cleanup and returns the notifications, sorted. Local time is set by replacing the default
 * time zone, which restoreTimeZone puts back after each test.
 */
package com.belrovex.crypto.market.chart.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.transistorsoft.tsbackgroundfetch.BGTask;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import priceserver.PriceServer;

/** Fetches as the scheduler starts them, against the price replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchHeadlessTaskTest {
    /**
     * One hour in milliseconds, used for the per-coin timestamps kept in price_change_prefs.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * From these values the tests expect only bitcoin, at 5.0, and ethereum, at -8.0, to get surge
     * notifications; solana at 4.9 and cardano at -7.9 get none. Changing any price, cap or change
     * can alter that. rates gives EUR at 0.9 per dollar.
     */
    private static final String COINS = "{\"coins\": ["
            + "{\"id\":\"bitcoin\",\"name\":\"Bitcoin\",\"current_price\":60000,\"market_cap\":900,\"price_change_percentage_24h\":5.0},"
            + "{\"id\":\"ethereum\",\"name\":\"Ethereum\",\"current_price\":2000,\"market_cap\":800,\"price_change_percentage_24h\":-8.0},"
            + "{\"id\":\"solana\",\"name\":\"Solana\",\"current_price\":150,\"market_cap\":700,\"price_change_percentage_24h\":4.9},"
            + "{\"id\":\"cardano\",\"name\":\"Cardano\",\"current_price\":0.5,\"market_cap\":600,\"price_change_percentage_24h\":-7.9}],"
            + "\"rates\": {\"USD\": 1, \"EUR\": 0.9}}";

    /**
     * Holds prices.json, which the never-answering test restarts the server with, and that test's
     * pipe.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same folder AppLauncher uses; setUp clears the three alert files there before each test.
     */
    private final File appFiles = new File(AppLauncher.APP_FILES);
    /**
     * The default zone is captured at construction and restored after each test, because
     * setLocalTime replaces the JVM default.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        Path prices = temp.newFile("prices.json").toPath();
        Files.writeString(prices, COINS);
        PriceServer.start(prices);
        // German is chosen, which is why the expected texts, such as BTC hoch, come from the de
        // templates below.
        write(context.getFilesDir(), "language_exchange_rate.json", "{\"user_language\": \"de\"}");
        write(context.getFilesDir(), "language_alert_in_app.json", "{\"de\": {"
                + "\"price_surge_alerts\": {\"notification_title\": \"{coin_name}!\", \"notification_message\": \"{emoji_direction} {coin_name} {direction} {price_change_percentage}%\"},"
                + "\"price_alerts\": {\"above_title\": \"{coin_symbol} hoch\", \"above_message\": \"über {price_value}\", \"below_title\": \"{coin_symbol} runter\", \"below_message\": \"unter {price_value}\"}}}");
        // mkdirs does nothing if the folder already exists, so it can run before every test.
        appFiles.mkdirs();
        // The files are deleted rather than emptied, so each test starts with no alerts unless it
        // writes some.
        for (String name : new String[] {"alerts.json", "currency_format.json", "alerts_update_log.json"}) {
            new File(appFiles, name).delete();
        }
        // Wednesday noon falls inside the surge notification hours, so the default tests get surge
        // notifications.
        setLocalTime(DayOfWeek.WEDNESDAY, 12, 0);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void bigMovesOfTopCoinsAreNotified() throws Exception {
        // The result is sorted as channel, then title, which puts Bitcoin before Ethereum.
        assertEquals(List.of("price_change_channel: Bitcoin! | \uD83D\uDD25 Bitcoin up 5.00%",
                "price_change_channel: Ethereum! | \u2744\uFE0F Ethereum down 8.00%"), fetch());
        // A single log line shows the task reported its finish to the scheduler once, with its
        // task id.
        assertEquals(List.of("finish test-task"), ShadowLog.getLogsForTag(BackgroundFetch.TAG).stream()
                .map(log -> log.msg).collect(Collectors.toList()));
    }

    @Test
    public void aCoinNotifiedInTheLast24HoursIsSkipped() throws Exception {
        long now = System.currentTimeMillis();
        // Bitcoin was notified 23 hours ago, inside 24 hours, so it is skipped. Ethereum, at 25
        // hours, is notified again.
        surgePrefs().edit().putLong("bitcoin", now - 23 * HOUR).putLong("ethereum", now - 25 * HOUR).commit();
        assertEquals(List.of("price_change_channel: Ethereum! | \u2744\uFE0F Ethereum down 8.00%"), fetch());
        // The skipped coin's timestamp is left as it was.
        assertEquals(now - 23 * HOUR, surgePrefs().getLong("bitcoin", 0));
    }

    @Test
    public void theToggleTurnsSurgeAlertsOff() throws Exception {
        // The toggle file lives in the context's files folder, not in APP_FILES.
        write(context.getFilesDir(), "price_surge_alerts_toggle.json", "{\"enabled\": false}");
        assertEquals(List.of(), fetch());
    }

    @Test
    public void surgeAlertsComeOnlyWithinNotificationHours() throws Exception {
        // Each row holds a day, hour, minute and whether a surge notification is expected. Friday
        // 7:00, Saturday 0:30 and Saturday 8:00 are in. Monday 6:59, Sunday 1:00 and Sunday 7:59
        // are out.
        Object[][] cases = {
                {DayOfWeek.MONDAY, 6, 59, false}, {DayOfWeek.FRIDAY, 7, 0, true},
                {DayOfWeek.SATURDAY, 0, 30, true}, {DayOfWeek.SUNDAY, 1, 0, false}, {DayOfWeek.SUNDAY, 7, 59, false},
                {DayOfWeek.SATURDAY, 8, 0, true}};
        for (Object[] c : cases) {
            // Clearing the per-coin timestamps keeps the 24-hour skip from hiding notifications in
            // later rows.
            surgePrefs().edit().clear().commit();
            setLocalTime((DayOfWeek) c[0], (int) c[1], (int) c[2]);
            assertEquals(c[0] + " " + c[1] + ":" + c[2], c[3], !fetch().isEmpty());
        }
    }

    @Test
    public void crossedUserAlertsAreNotifiedAndWrittenBack() throws Exception {
        // Surge alerts are off, so only user alert notifications can appear.
        write(context.getFilesDir(), "price_surge_alerts_toggle.json", "{\"enabled\": false}");
        // USD puts its symbol before the number with no space, and EUR after it with a space. This
        // gives the expected $50000.00 and 2000.00 followed by the euro sign.
        write(appFiles, "currency_format.json", "{\"USD\":{\"symbol\":\"$\",\"symbolBefore\":true,\"spaceBetween\":false},"
                + "\"EUR\":{\"symbol\":\"\u20ac\",\"symbolBefore\":false,\"spaceBetween\":true},"
                + "\"GBP\":{\"symbol\":\"\u00a3\",\"symbolBefore\":true,\"spaceBetween\":false}}");
        // update_opened must survive the write-back, which is checked below.
        write(appFiles, "alerts_update_log.json", "{\"update_opened\":123}");
        // Bitcoin above 50000 USD fires at 60000. Ethereum below 2000 EUR fires. These give
        // nothing: bitcoin above 70000 USD, bitcoin above 1 GBP (the prices carry no GBP rate) and
        // the inactive solana alert.
        JSONArray alerts = new JSONArray()
                .put(alert("bitcoin", "btc", "USD", "50000", "above", "repeat", true))
                // 2000 USD is below 2000 EUR at 0.9 EUR a dollar, 2222.22 USD.
                .put(alert("ethereum", "eth", "eur", "2000", "below", "once", true))
                .put(alert("bitcoin", "btc", "USD", "70000", "above", "repeat", true))
                .put(alert("bitcoin", "btc", "GBP", "1", "above", "once", true))
                .put(alert("solana", "sol", "USD", "100", "above", "once", false));
        write(appFiles, "alerts.json", alerts.toString());

        // All three share channel 1. Besides the two alerts there is one general Price Alerts
        // notification.
        assertEquals(List.of("1: BTC hoch | über $50000.00", "1: ETH runter | unter 2000.00 \u20ac",
                "1: Price Alerts | You have new price alerts"), fetch());
        // The expected write-back: the fired repeat alert flips its direction to below, and the
        // fired once alert turns inactive. The other alerts stay as written.
        alerts.getJSONObject(0).put("alert_direction", "below");
        alerts.getJSONObject(1).put("alert_active", false);
        assertEquals(alerts.toString(), read("alerts.json"));
        JSONObject log = new JSONObject(read("alerts_update_log.json"));
        assertEquals(123, log.getLong("update_opened"));
        // The write-back adds update_closed with a positive value.
        assertTrue(log.getLong("update_closed") > 0);
        assertEquals(1, ShadowLog.getLogsForTag(BackgroundFetch.TAG).size());
    }

    @Test
    public void aPriceServerThatNeverAnswersStillLetsTheFetchFinish() throws Exception {
        // Each request waits on the data file, a pipe nobody writes to until the end.
        Path silent = temp.getRoot().toPath().resolve("silent");
        // mkfifo makes a named pipe, and opening it for reading blocks until a writer opens it.
        // The server therefore never gets its data, and the test needs mkfifo on the machine.
        new ProcessBuilder("mkfifo", silent.toString()).start().waitFor();
        PriceServer.start(silent);
        try {
            // No notifications are posted, yet the task still logs its finish.
            assertEquals(List.of(), fetch());
            assertEquals(List.of("finish test-task"), ShadowLog.getLogsForTag(BackgroundFetch.TAG).stream()
                    .map(log -> log.msg).collect(Collectors.toList()));
        } finally {
            // The server is pointed back at the normal prices first. Then a writer opens and
            // closes the pipe, which releases any reader still waiting on it.
            PriceServer.start(new File(temp.getRoot(), "prices.json").toPath());
            Files.newOutputStream(silent).close();
        }
    }

    @Test
    public void cleanupLetsTheRunningFetchEndThenStops() {
        BackgroundFetchHeadlessTask task = new BackgroundFetchHeadlessTask();
        task.onFetch(context, new BGTask("test-task", false));
        // After cleanup returns, the finish is already logged, and any later onFetch throws
        // RejectedExecutionException.
        task.cleanup();
        assertFalse(ShadowLog.getLogsForTag(BackgroundFetch.TAG).isEmpty());
        assertThrows(RejectedExecutionException.class, () -> task.onFetch(context, new BGTask("late", false)));
    }

    /** Runs one fetch to its end; returns the notifications posted since the last, as "channel: title | text". */
    private List<String> fetch() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // cancelAll first, so only notifications from this fetch are returned.
        manager.cancelAll();
        BackgroundFetchHeadlessTask task = new BackgroundFetchHeadlessTask();
        task.onFetch(context, new BGTask("test-task", false));
        // Notifications are read only after cleanup, which returns once the fetch has ended.
        task.cleanup();
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .sorted().collect(Collectors.toList());
    }

    private android.content.SharedPreferences surgePrefs() {
        return context.getSharedPreferences("price_change_prefs", Context.MODE_PRIVATE);
    }

    private static JSONObject alert(String coin, String symbol, String currency, String value, String direction,
            String frequency, boolean active) throws Exception {
        return new JSONObject().put("coin_id", coin).put("coin_symbol", symbol).put("currency", currency)
                .put("alert_value", value).put("alert_direction", direction).put("alert_frequency", frequency)
                .put("alert_active", active);
    }

    private static void write(File folder, String name, String text) throws IOException {
        Files.writeString(new File(folder, name).toPath(), text);
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(appFiles, name).toPath());
    }

    /** Makes the local time now fall on the given day and time, whatever the clock says. */
    private static void setLocalTime(DayOfWeek day, int hour, int minute) {
        // Example: if UTC now is Monday 10:00 and Wednesday 12:00 is wanted, nextOrSame gives
        // Wednesday, and the offset is 50 hours. On a Wednesday already past 12:00, the offset
        // comes out negative.
        LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC);
        LocalDateTime wanted = utc.with(TemporalAdjusters.nextOrSame(day)).withHour(hour).withMinute(minute).withSecond(0);
        TimeZone.setDefault(new SimpleTimeZone((int) Duration.between(utc, wanted).toMillis(), "test"));
    }
}
