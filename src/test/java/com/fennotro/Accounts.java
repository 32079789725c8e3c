package com.fennotro;

import android.widget.EditText;

import com.fennotro.login.AccountLoginActivity;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.torvorix.crypto.MD5Code;

import start.ServerProcess;

/** Accounts on the stand-in server for tests, and a login through the app's login screen. */
public final class Accounts {
    private Accounts() {
    }

    private static JSONObject post(String url, String... form) throws Exception {
        HttpPost post = new HttpPost(url);
        BasicNameValuePair[] pairs = new BasicNameValuePair[form.length / 2];
        for (int i = 0; i < pairs.length; i++)
            pairs[i] = new BasicNameValuePair(form[2 * i], form[2 * i + 1]);
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(pairs), "UTF-8"));
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
    }

    /** Registers a new account (no mobile, no pay password, no coins) and returns its uid. */
    public static String create(String password) throws Exception {
        return post("https://i.portal.example/simpleregist.json", "nikename", "Test", "password",
                MD5Code.MD5(password.getBytes())).getString("uid");
    }

    /** Sets an account's coins through the server's test endpoint: the only way coins come here. */
    public static void setCoins(String uid, String coins) throws Exception {
        post("http://i.service.example/test/setcoins", "uid", uid, "coins", coins);
    }

    /** Sets an account's earnings (what it may withdraw), and its coins to 0. */
    public static void setEarnings(String uid, String earnings) throws Exception {
        post("http://i.service.example/test/setcoins", "uid", uid, "coins", "0", "earnings", earnings);
    }

    public static AccountLoginActivity login(String id, String password) throws Exception {
        AccountLoginActivity activity = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_mofingid)).setText(id);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        ShadowToast.reset();
        activity.findViewById(R.id.login_btn).performClick();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    /** The last SMS code that the server sent to mobile, or null. */
    public static String lastSmsCode(String mobile) throws Exception {
        Matcher m = Pattern.compile("SMS code for " + mobile + ": (\\d+)").matcher(ServerProcess.log());
        String code = null;
        while (m.find())
            code = m.group(1);
        return code;
    }
}
