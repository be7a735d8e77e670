/*
 * CommandBroker: a stand-in for the command service of Amazon's App Tester (com.amazon.sdktestclient), the store that
 * the Amazon IAP SDK talks to in sandbox mode, which no registry serves; for the start, whose device is set up as a
 * tester's. It is NOT the tester. The SDK sends each request to this service as an intent; the answer goes back as a
 * broadcast to the SDK's ResponseReceiver. It answers from store.json beside it: its one store user, and the items the
 * app asks for (a SKU not in the file comes back unavailable). The store is unpaid: a purchase is answered FAILED, as
 * when the buyer does not pay, purchase updates hold no receipt, and a fulfilment is taken and changes nothing.
 */
package com.amazon.sdktestclient.command;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommandBroker extends Service {
    private static final String DATA = "stubs/appstore/store.json";
    private static final String REQUEST_PREFIX = "com.amazon.testclient.iap.";
    private static final String NOTIFY = "com.amazon.inapp.purchasing.NOTIFY";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            answer(intent);
        } catch (IOException | JSONException e) {
            Log.e("CommandBroker", "Cannot answer " + intent.getAction(), e);
        }
        return START_NOT_STICKY;
    }

    private void answer(Intent request) throws IOException, JSONException {
        JSONObject store = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        JSONObject user = store.getJSONObject("user");
        String command = request.getAction().substring(REQUEST_PREFIX.length());
        String name = command.equals("appUserId") ? "user" : command;
        JSONObject input = new JSONObject(request.getStringExtra(name + "Input"));
        // Every answer names the store user
        JSONObject output = new JSONObject().put("requestId", input.getString("requestId"))
            .put("userId", user.getString("userId")).put("marketplace", user.getString("marketplace"));
        switch (command) {
            case "appUserId":
                output.put("status", "SUCCESSFUL");
                break;
            case "itemData":
                JSONObject known = store.getJSONObject("items");
                JSONObject items = new JSONObject();
                JSONArray unavailable = new JSONArray();
                JSONArray skus = input.getJSONArray("skus");
                for (int i = 0; i < skus.length(); i++) {
                    String sku = skus.getString(i);
                    if (known.has(sku)) items.put(sku, known.getJSONObject(sku));
                    else unavailable.put(sku);
                }
                output.put("status", "SUCCESSFUL").put("items", items).put("unavailableSkus", unavailable);
                break;
            case "purchase":
                // Every purchase is answered FAILED here, whereas the App Tester lets the tester
                // choose the purchase response.
                output.put("purchaseStatus", "FAILED");
                break;
            case "purchaseUpdates":
                output.put("status", "SUCCESSFUL").put("receipts", new JSONArray()).put("isMore", false);
                break;
            default:
                return;
        }
        Intent answer = new Intent(NOTIFY).setPackage(input.getString("packageName"))
            .putExtra("responseType", request.getAction())
            .putExtra(name + "Input", input.toString())
            .putExtra(name + "Output", output.toString());
        sendBroadcast(answer);
    }
}
