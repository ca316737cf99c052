/*
 * Runs a periodic background job that reads the user's saved price alerts, fetches USD prices and
 * exchange rates over HTTP, and posts Android notifications when an alert's target is crossed or
 * one of the 25 largest coins by market cap moves sharply within 24 hours. onFetch is the entry
 * point: on a pooled thread it first checks for large market moves, then reads the alerts and
 * currency-format files, builds a comma-separated id list, and fetches prices, which are cached
 * per id string and counted against a per-minute request budget. It then loads rates into the
 * shared conversionRates map before init_price_notifications runs, because convertToUSD reads that
 * map during evaluation. Evaluation mutates the alerts in place, rewrites alerts.json and stamps a
 * log file, and the BackgroundFetch task is finished last. cleanup shuts down the thread pool that
 * onFetch submits to.
 */
package com.belrovex.crypto.market.chart.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.transistorsoft.tsbackgroundfetch.BGTask;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFetchHeadlessTask {
    /**
     * Runs each onFetch body off the caller's thread; cleanup shuts it down, after which further
     * submissions are rejected.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Keyed by the exact comma-joined id string passed to get_current_prices, so the same ids in
     * another order form a different key; entries are added only after a non-empty successful
     * fetch.
     */
    private final Map<String, JSONObject> priceCache = new ConcurrentHashMap<>();
    /**
     * Upper-case currency code to units of that currency per 1 USD; filled by fetchConversionRates
     * and read by convertToUSD.
     */
    private Map<String, Double> conversionRates = new HashMap<>();
    private static final String TAG = "BackgroundFetchHeadlessTask";
    private static final int CONNECTION_TIMEOUT = 10000; // 10 seconds
    private static final int READ_TIMEOUT = 15000; // 15 seconds
    private static final long RATE_LIMIT_WINDOW = 60000; // 1 minute
    private static final int MAX_REQUESTS_PER_WINDOW = 50;
    /**
     * Starts at 0, so the first shouldThrottle call sees a gap far larger than the window and
     * resets the counter.
     */
    private long lastRequestTime = 0;
    /**
     * Counts successful price fetches since the window last reset; compared against
     * MAX_REQUESTS_PER_WINDOW.
     */
    private int requestsInWindow = 0;

    private static final long CACHE_EXPIRY = 60000; // 1 minute

    /**
     * The first page of 25 coins ordered by market cap, priced in USD; each entry is expected to
     * carry id, name and price_change_percentage_24h, which processCoin and
     * sendPriceChangeNotification read.
     */
    private static final String COINGECKO_API_URL = "https://api.coingecko.com/api/v3/coins/markets?vs_currency=usd&order=market_cap_desc&per_page=25&page=1&sparkline=false";
    /**
     * The response holds a "rates" object keyed by currency code, with each value giving that
     * currency's units per 1 USD.
     */
    private static final String EXCHANGE_RATE_API_URL = "https://open.er-api.com/v6/latest/USD";
    /**
     * Rises and falls use different bars: a move of +5% or more qualifies, while a fall must reach
     * -8% or beyond.
     */
    private static final double SIGNIFICANT_UP_CHANGE_THRESHOLD = 5.0; // 5% for rising
    private static final double SIGNIFICANT_DOWN_CHANGE_THRESHOLD = 8.0; // 8% for falling
    private static final String NOTIFICATION_CHANNEL_ID = "price_change_channel";
    private static final String GROUP_KEY_BELROVEX = "com.belrovex.notifications";
    /**
     * SharedPreferences file mapping each coin id to the epoch millis of its last market-move
     * notification.
     */
    private static final String PRICE_CHANGE_PREFS = "price_change_prefs";


    /**
     * Collects the distinct non-USD currencies of active alerts and loads their USD rates; the
     * network call is made only when at least one such currency exists. A JSON error while
     * scanning stops collection at that alert but keeps what was gathered. If the rate request
     * fails, those currencies stay unmapped and convertToUSD returns -1 for them, so their alerts
     * are skipped.
     */
    private void fetchConversionRates(JSONArray alertsData) {
        Set<String> currencies = new HashSet<>();

        // Collect unique currencies from active alerts
        try {
            for (int a = 0; a < alertsData.length(); a++) {
                JSONObject alert = alertsData.getJSONObject(a);
                // The has check keeps alerts without the key from throwing; only alerts explicitly
                // marked active contribute a currency.
                if (alert.has("alert_active") && alert.getBoolean("alert_active")) {
                    // Upper-cased so keys match the rate response codes and the upper-cased
                    // currency looked up in init_price_notifications.
                    String currency = alert.getString("currency").toUpperCase();
                    if (!currency.equals("USD")) {
                        currencies.add(currency);
                    }
                }
            }
        } catch (JSONException e) {
            // do nothing
        }

        // Always have USD rate
        conversionRates.put("USD", 1.0);

        if (!currencies.isEmpty()) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(EXCHANGE_RATE_API_URL).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject data = new JSONObject(response.toString());
                JSONObject rates = data.getJSONObject("rates");

                for (String currency : currencies) {
                    // Codes missing from the response are left unmapped rather than given a
                    // default rate.
                    if (rates.has(currency)) {
                        conversionRates.put(currency, rates.getDouble(currency));
                    }
                }

            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Rates are units per 1 USD, so dividing converts to USD: for EUR at 0.92, a 92 EUR target
     * becomes 100 USD. -1.0 marks an unknown currency, and init_price_notifications checks for
     * exactly that value.
     */
    private double convertToUSD(double amount, String fromCurrency) {
        Double rate = conversionRates.get(fromCurrency);
        if (rate == null) {
            return -1.0;
        }
        return amount / rate;
    }

    /**
     * permitAll lifts StrictMode restrictions on the current thread so the blocking network call
     * below runs without policy penalties. Work happens only when the toggle allows it and the
     * local time is inside the notification window. Coins are processed on a parallel stream,
     * which is why the SharedPreferences helpers are synchronized on this instance.
     */
    private void checkSignificantPriceChanges(Context context) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (isPriceAlertsEnabled(context) && isWithinNotificationHours()) {
            try {
                JSONArray topCoins = fetchTopCoins();
                if (topCoins != null) {
                    IntStream.range(0, topCoins.length())
                        .parallel()
                        .mapToObj(i -> {
                            try {
                                // Elements that are not JSON objects become null and are dropped
                                // by the filter that follows.
                                return topCoins.getJSONObject(i);
                            } catch (JSONException e) {
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .forEach(coin -> processCoin(context, coin));
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * For example, +6.2 qualifies (at least 5), -6.2 does not (below 8 in size), -9.1 does, and 0
     * never does. The timestamp is written only after the notification is posted, so if building
     * or posting throws, the coin is retried on the next run. A missing or null percentage throws
     * and skips the coin.
     */
    private void processCoin(Context context, JSONObject coin) {
        try {
            String coinId = coin.getString("id");
            double priceChangePercentage = coin.getDouble("price_change_percentage_24h");
            boolean isSignificantChange = (priceChangePercentage > 0 && priceChangePercentage >= SIGNIFICANT_UP_CHANGE_THRESHOLD) ||
                (priceChangePercentage < 0 && Math.abs(priceChangePercentage) >= SIGNIFICANT_DOWN_CHANGE_THRESHOLD);
            if (isSignificantChange && !hasNotifiedToday(context, coinId)) {
                sendPriceChangeNotification(context, coin);
                updateNotificationTimestamp(context, coinId);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Only an explicit "enabled": false disables alerts; a missing file (read as "{}"), an
     * unreadable file, or a missing or non-boolean key all count as enabled.
     */
    private boolean isPriceAlertsEnabled(Context context) {
        try {
            String content = readSecretFile(context, "price_surge_alerts_toggle.json");
            if (content.equals("{}")) {
                return true;
            }
            return new JSONObject(content).getBoolean("enabled");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Reads a file from the app's internal files directory, joining lines without separators; a
     * missing file yields "{}" so callers can parse it as an empty object, while read errors
     * propagate.
     */
    private String readSecretFile(Context context, String fileName) throws Exception {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return "{}";
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        StringBuilder content = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            content.append(line);
        }
        reader.close();
        return content.toString();
    }

    /**
     * Uses device-local time and the current day. Weekdays allow 07:00 to 23:59; weekends allow
     * 08:00 onward plus 00:00 to 00:59. Saturday 00:30 gives hour 0, which is below 1, so true;
     * Saturday 07:30 is false; Monday 00:30 is false because the weekday rule applies.
     */
    private boolean isWithinNotificationHours() {
        Calendar now = Calendar.getInstance();
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            return hourOfDay >= 8 || hourOfDay < 1;
        } else {
            return hourOfDay >= 7;
        }
    }

    /**
     * Reads the whole body as one string; HTTP errors (getInputStream throws for error codes),
     * timeouts and bad JSON propagate to checkSignificantPriceChanges, which ends the check
     * silently.
     */
    private JSONArray fetchTopCoins() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(COINGECKO_API_URL).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return new JSONArray(response.toString());
    }

    /**
     * A rolling 24-hour window of 86,400,000 ms rather than a calendar day; a coin with no stored
     * time reads 0 and therefore passes.
     */
    private synchronized boolean hasNotifiedToday(Context context, String coinId) {
        SharedPreferences prefs = context.getSharedPreferences(PRICE_CHANGE_PREFS, Context.MODE_PRIVATE);
        long lastNotifiedTime = prefs.getLong(coinId, 0);
        return System.currentTimeMillis() - lastNotifiedTime < 24 * 60 * 60 * 1000;
    }

    /**
     * apply makes the new value visible to later reads at once and writes to disk in the
     * background.
     */
    private synchronized void updateNotificationTimestamp(Context context, String coinId) {
        SharedPreferences prefs = context.getSharedPreferences(PRICE_CHANGE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(coinId, System.currentTimeMillis());
        editor.apply();
    }

  /**
   * Loads the translations and the user's language, then uses that language's price_surge_alerts
   * block; a missing file parses as {} and the following getString or getJSONObject throws, so
   * nothing is posted. Placeholders in the title and message are filled with the coin name, a
   * sign-chosen emoji, "up" or "down", and the absolute change to two decimals in the default
   * locale; for example, -8.456 gives "8.46" and "down".
   */
  private void sendPriceChangeNotification(Context context, JSONObject coin) throws Exception {
    String alertsTranslations = readSecretFile(context, "language_alert_in_app.json");
    String langFileContent = readSecretFile(context, "language_exchange_rate.json");
    JSONObject translationsObj = new JSONObject(alertsTranslations);
    JSONObject langFile = new JSONObject(langFileContent);
    String userLanguage = langFile.getString("user_language");
    JSONObject priceSurgeAlertsData = translationsObj.getJSONObject(userLanguage).getJSONObject("price_surge_alerts");


    String coinName = coin.getString("name");
    double priceChangePercentage = coin.getDouble("price_change_percentage_24h");
    String priceChangeEmoji = priceChangePercentage > 0 ? "\ud83d\udd25" : "\u2744\ufe0f";
    String priceChangeDirection = priceChangePercentage > 0 ? "up" : "down";
    String title = priceSurgeAlertsData.getString("notification_title").replace("{coin_name}", coinName);
    String content = priceSurgeAlertsData.getString("notification_message").replace("{emoji_direction}", priceChangeEmoji).replace("{coin_name}", coinName).replace("{direction}", priceChangeDirection).replace("{price_change_percentage}", String.format("%.2f", Math.abs(priceChangePercentage)));
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Registering an id that already exists keeps the existing channel, so calling this on every
    // notification does no harm.
    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Price Change Notifications", NotificationManager.IMPORTANCE_DEFAULT);
    notificationManager.createNotificationChannel(channel);
    Intent intent = new Intent(context, MainActivity.class);
    // Request code 0 with FLAG_UPDATE_CURRENT means all market-move notifications share one
    // PendingIntent that opens MainActivity.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_belrovex_notification_small_icon)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.belrovex_notification_large_icon))
        .setContentTitle(title).setContentText(content).setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(pendingIntent).setAutoCancel(true);
    // The id hashes the coin id plus the current millis, so posts for the same coin usually get
    // different ids and stack instead of replacing each other.
    notificationManager.notify((coin.getString("id") + System.currentTimeMillis()).hashCode(), builder.build());
  }

    /**
     * Returns the distinct coin_id values in first-seen order, including those of inactive alerts;
     * entries that are not objects or lack coin_id are skipped.
     */
    public List<String> get_alert_ids_array(JSONArray alertsData) {
        List<String> idsToFetch = new ArrayList<>();
        for (int i = 0; i < alertsData.length(); i++) {
            try {
                JSONObject alert = alertsData.getJSONObject(i);
                String coinId = alert.getString("coin_id");

                if (!idsToFetch.contains(coinId)) {
                    idsToFetch.add(coinId);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return idsToFetch;
    }

    /**
     * Joins ids with commas and no trailing separator: ["bitcoin", "ethereum"] gives
     * "bitcoin,ethereum", and an empty list gives "".
     */
    public String get_alert_ids_string(List<String> idsToFetch) {
        String prices_ids = "";
        for (int i = 0; i < idsToFetch.size(); i++) {
            try {
                String coinId = idsToFetch.get(i);
                if(i == idsToFetch.size() - 1) {
                    prices_ids += coinId;
                } else {
                    prices_ids += coinId + ",";
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return prices_ids;
    }

    /**
     * The window slides from the last successful request rather than from fixed boundaries. If
     * more than 60 s have passed since then, the counter is reset here and the request is allowed;
     * otherwise it is blocked once 50 requests have been counted. For example, 50 fetches each
     * under a minute apart block the 51st until a minute after the 50th.
     */
    private boolean shouldThrottle() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRequestTime > RATE_LIMIT_WINDOW) {
            requestsInWindow = 0;
            return false;
        }
        return requestsInWindow >= MAX_REQUESTS_PER_WINDOW;
    }

    /**
     * Called only after a successful, non-empty fetch, so failures never use up the budget; it
     * resets the count if the window has lapsed, then counts this request.
     */
    private void updateLastRequestTime() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRequestTime > RATE_LIMIT_WINDOW) {
            requestsInWindow = 0;
        }
        lastRequestTime = currentTime;
        requestsInWindow++;
    }

    /**
     * A cache hit returns at once without touching the request budget. Past that check
     * cachedPrices is null, so the throttled, empty, timed-out and failing paths all return null,
     * and onFetch then skips alert evaluation for this run.
     */
    public JSONObject get_current_prices(String prices_ids) {
        JSONObject cachedPrices = priceCache.get(prices_ids);
        if (cachedPrices != null) {
            return cachedPrices;
        }

        try {
            if (shouldThrottle()) {
                Log.w(TAG, "Rate limit approaching, using cached data");
                return cachedPrices;
            }

            // The response maps each id to an object with a "usd" price, which
            // init_price_notifications reads per alert.
            String url = "https://api.coingecko.com/api/v3/simple/price?ids=" +
                prices_ids + "&vs_currencies=usd";

            // get blocks this thread for up to 10 s; a timeout throws into the catch below.
            JSONObject result = new FetchDataTask().execute(url).get(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            // An empty object is not cached, so the same ids are requested again on the next run.
            if (result != null && !result.toString().equals("{}")) {
                priceCache.put(prices_ids, result);
                updateLastRequestTime();
                return result;
            } else {
                Log.w(TAG, "Empty or null response received");
                return cachedPrices;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error getting current prices", e);
            return cachedPrices;
        }
    }

    /**
     * Only the first line is read, so the file must hold the whole array on one line; any read or
     * parse failure returns null.
     */
    public JSONArray get_alerts_file(String filePath) {
        try {
            FileReader reader = new FileReader(filePath);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String fileContent = bufferedReader.readLine();
            JSONArray fileRes = new JSONArray(fileContent);
            reader.close();
            return fileRes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same single-line contract as get_alerts_file, but parses a JSON object.
     */
    public JSONObject get_log_file(String filePath) {
        try {
            FileReader reader = new FileReader(filePath);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String fileContent = bufferedReader.readLine();
            JSONObject fileRes = new JSONObject(fileContent);
            reader.close();
            return fileRes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The old log must be read before the FileWriter opens, because opening truncates the file. An
     * existing log keeps its other keys and only update_closed is refreshed, while a missing or
     * unreadable log is replaced by one with update_opened set to 0.
     */
    public void write_log_file() {
      String filePath = "/data/user/0/com.belrovex.crypto.market.chart.tracker/files/alerts_update_log.json";
      JSONObject logData = get_log_file(filePath);
      try {
        FileWriter fileWriter = new FileWriter(filePath);
        if (logData != null) {
          logData.put("update_closed", System.currentTimeMillis());
          fileWriter.write(logData.toString());
          fileWriter.flush();
          fileWriter.close();
        } else {
          JSONObject newLog = new JSONObject();
          newLog.put("update_opened", 0);
          newLog.put("update_closed", System.currentTimeMillis());
          fileWriter.write(newLog.toString());
          fileWriter.flush();
          fileWriter.close();
        }
      } catch (Exception e) {
        // do nothing
      }
    }

    /**
     * For example, {"symbol": "€", "symbolBefore": false, "spaceBetween": true} with 1234.5 gives
     * "1234.50 €"; Locale.US forces a dot decimal. A missing key throws to the caller, which then
     * skips that alert.
     */
    private String formatCurrency(double price, JSONObject formatInfo) throws JSONException {
        String symbol = formatInfo.getString("symbol");
        boolean symbolBefore = formatInfo.getBoolean("symbolBefore");
        boolean spaceBetween = formatInfo.getBoolean("spaceBetween");

        String space = spaceBetween ? " " : "";
        String formattedPrice = String.format(Locale.US, "%.2f", price);

        return symbolBefore ? symbol + space + formattedPrice : formattedPrice + space + symbol;
    }

    /**
     * Each alert's target is converted to USD and compared with the coin's USD price; a hit posts
     * a notification plus the group summary, then the alert is changed in place. Afterwards the
     * whole array, changed or not, is rewritten to alerts.json and the log is stamped. A
     * translation failure aborts before any file is written.
     */
    public void init_price_notifications(Context context, JSONArray alerts, JSONObject currencyFormats, JSONObject prices_json) {
      try {
        String alertsTranslations = readSecretFile(context, "language_alert_in_app.json");
        JSONObject translationsObj = new JSONObject(alertsTranslations);
        String langFileContent = readSecretFile(context, "language_exchange_rate.json");
        JSONObject langFile = new JSONObject(langFileContent);
        String userLanguage = langFile.getString("user_language");
        JSONObject localeTranslations = translationsObj.getJSONObject(userLanguage).getJSONObject("price_alerts");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel "1" is separate from the market-move channel, so users can control the two kinds
        // independently.
        String channelID = "1";
        CharSequence channelName = "BelroVex Notifications";
        String channelDescription = "Price Notifications For User Set Alerts";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.enableLights(true);
        notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);
        // Re-posted after every child under one fixed id, so a single summary groups all alert
        // notifications.
        NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(context, channelID)
                .setContentTitle("Price Alerts")
                .setContentText("You have new price alerts")
                .setSmallIcon(R.drawable.ic_stat_belrovex_notification_small_icon)
                .setGroup(GROUP_KEY_BELROVEX)
                .setGroupSummary(true)
                .setAutoCancel(true);

        for (int i = 0; i < alerts.length(); i++) {
          // Each alert has its own try, so a malformed alert is skipped, left unchanged, and still
          // written back.
          try {
            Intent intent = new Intent(context, MainActivity.class);
            // Using the alert index as the request code gives each alert its own PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_IMMUTABLE);

            JSONObject alert = alerts.getJSONObject(i);
            Double targetPrice = Double.parseDouble(alert.getString("alert_value"));
            String coin_id = alert.getString("coin_id");
            String coinSymbol = alert.getString("coin_symbol").toUpperCase();
            String currency = alert.getString("currency").toUpperCase();
            String alert_frequency = alert.getString("alert_frequency");
            String direction = alert.getString("alert_direction");
            Boolean alert_active = alert.getBoolean("alert_active");
            // For example, a 92 EUR target at a rate of 0.92 becomes 100.0 USD before it is
            // compared with the USD price.
            targetPrice = currency.equals("USD") ? targetPrice : convertToUSD(targetPrice, currency);
            // Inactive alerts and currencies without a rate are left untouched.
            if(targetPrice != -1 && alert_active) {
              // Throws if the price response lacks this coin, which skips the alert.
              JSONObject pricesData = prices_json.getJSONObject(coin_id);
              BigDecimal statusPrice = BigDecimal.valueOf(pricesData.getDouble("usd"));
              float current_price = statusPrice.floatValue();
              JSONObject currentCurrencyFormat = currencyFormats.getJSONObject(currency);
              // The label shows the original alert_value in the alert's own currency, not the
              // converted USD figure.
              String label_target_price = formatCurrency(Double.parseDouble(alert.getString("alert_value")), currentCurrencyFormat);
              // Comparisons are strict, so a price exactly at the target does not fire, and
              // frequencies other than repeat and once never fire.
              if((alert_frequency.equals("repeat") || alert_frequency.equals("once")) && (current_price > targetPrice && direction.equals("above") || current_price < targetPrice && direction.equals("below"))){
                  String notificationTitle;
                  String notificationContent;
                  if(direction.equals("above")) {
                      notificationTitle = localeTranslations.getString("above_title").replace("{coin_symbol}", coinSymbol);
                      notificationContent = localeTranslations.getString("above_message").replace("{price_value}", label_target_price);
                    } else {
                      notificationTitle = localeTranslations.getString("below_title").replace("{coin_symbol}", coinSymbol);
                      notificationContent = localeTranslations.getString("below_message").replace("{price_value}", label_target_price);
                    }
                  Notification notification = new NotificationCompat.Builder(context, channelID)
                      .setContentTitle(notificationTitle)
                      .setContentText(notificationContent)
                      .setGroup(GROUP_KEY_BELROVEX)
                      .setContentIntent(pendingIntent)
                      .setAutoCancel(true)
                      .setSmallIcon(R.drawable.ic_stat_belrovex_notification_small_icon)
                      .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.belrovex_notification_large_icon))
                      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                      .build();
                  // The alert index is the notification id, so a later hit for the same index
                  // replaces the earlier notification.
                  notificationManager.notify(i, notification);
                  notificationManager.notify(GROUP_KEY_BELROVEX.hashCode(), summaryNotificationBuilder.build());

                  // A repeat alert flips direction so it next fires when the price crosses back:
                  // "above 100" fired at 105 becomes "below 100" and fires again under 100.
                  if(alert_frequency.equals("repeat")){
                    String changeDirection = direction.equals("above") ? "below" : "above";
                    alert.put("alert_direction", changeDirection);
                  } else if(alert_frequency.equals("once")){
                    // A once alert is deactivated, and fetchConversionRates and this loop then
                    // ignore it.
                    alert.put("alert_active", false);
                  }
              }
            }
          } catch (Exception e) {
            // do nothing
          }
        }

        // This overwrites the file with the full array, including the in-place changes; a write
        // error skips write_log_file.
        FileWriter fileWriter = new FileWriter("/data/user/0/com.belrovex.crypto.market.chart.tracker/files/alerts.json");
        fileWriter.write(alerts.toString());
        fileWriter.flush();
        fileWriter.close();

        write_log_file();
      } catch (Exception e) {
        // do nothing
      }
    }

    private JSONObject readCurrencyFormatJson(Context context) {
        String jsonString = "{\n" +
            "  \"USD\": {\"symbol\": \"$\", \"name\": \"US Dollar\", \"symbol_native\": \"$\", \"decimal_digits\": 2, \"rounding\": 0},\n" +
            "  \"EUR\": {\"symbol\": \"\u20ac\", \"name\": \"Euro\", \"symbol_native\": \"\u20ac\", \"decimal_digits\": 2, \"rounding\": 0},\n" +
            "  \"JPY\": {\"symbol\": \"\u00a5\", \"name\": \"Japanese Yen\", \"symbol_native\": \"\uffe5\", \"decimal_digits\": 0, \"rounding\": 0}\n" +
            "}";
        try {
            InputStream is = context.getAssets().open("currency_format.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer, "UTF-8");
        } catch (Exception e) {
            // do nothing
        }
        try {
            return new JSONObject(jsonString);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Returns parsed JSON only for HTTP 200; any other code or exception yields null, and the
     * finally block disconnects on every path.
     */
    private class FetchDataTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... urls) {
            String urlString = urls[0];
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    return new JSONObject(response.toString());
                }
            } catch (Exception e) {
                // do nothing
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Runs the read on the AsyncTask executor and waits up to 5 s; a timeout, a missing file or
     * bad JSON all return null, which onFetch treats as having no alerts.
     */
    private JSONArray getAlertsFileAsync(String filePath) {
        try {
            return new AsyncTask<String, Void, JSONArray>() {
                @Override
                protected JSONArray doInBackground(String... params) {
                    try {
                        FileReader reader = new FileReader(params[0]);
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        String fileContent = bufferedReader.readLine();
                        bufferedReader.close();
                        reader.close();
                        return new JSONArray(fileContent);
                    } catch (Exception e) {
                        return null;
                    }
                }
            }.execute(filePath).get(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A generic single-line JSON object reader that onFetch uses for currency_format.json; read
     * failures are logged and return null.
     */
    private JSONObject getLogFileAsync(String filePath) {
        try {
            return new AsyncTask<String, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(String... params) {
                    try {
                        FileReader reader = new FileReader(params[0]);
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        String fileContent = bufferedReader.readLine();
                        bufferedReader.close();
                        reader.close();
                        return new JSONObject(fileContent);
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading log file: " + params[0], e);
                        return null;
                    }
                }
            }.execute(filePath).get(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns at once, and the work runs on the pool. Within it the order matters: prices and
     * conversion rates must be loaded before init_price_notifications, and finish is called last
     * so the BackgroundFetch task is released.
     */
    public void onFetch(Context context, BGTask task) {
        executorService.execute(() -> {
            try {
                checkSignificantPriceChanges(context);
                BackgroundFetch service = BackgroundFetch.getInstance(context);
                String taskId = task.getTaskId();
                String alertsFilePath = "/data/user/0/com.belrovex.crypto.market.chart.tracker/files/alerts.json";
                JSONArray alerts = getAlertsFileAsync(alertsFilePath);
                String currencyFormatFilePath = "/data/user/0/com.belrovex.crypto.market.chart.tracker/files/currency_format.json";
                JSONObject currencyFormats = getLogFileAsync(currencyFormatFilePath);

                if (alerts != null) {
                    List<String> alertIds = get_alert_ids_array(alerts);
                    String coinIds = get_alert_ids_string(alertIds);
                    JSONObject currentPrices = get_current_prices(coinIds);
                    fetchConversionRates(alerts);

                    if (currentPrices != null) {
                        init_price_notifications(context, alerts, currencyFormats, currentPrices);
                    }

                }

                // Both branches call finish, so timed-out and normal runs end the same way.
                if (task.getTimedOut()) {
                    service.finish(taskId);
                } else {
                    service.finish(taskId);
                }
            } catch (Exception e) {
                // do nothing
            }
        });
    }

    /**
     * Waits up to 30 s for running fetches to end, then forces shutdown if any remain, including
     * after an interrupt.
     */
    public void cleanup() {
        try {
            executorService.shutdown();
            executorService.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // forced shutdown happens below
        } finally {
            if (!executorService.isTerminated()) {
                executorService.shutdownNow();
            }
        }
    }
}
