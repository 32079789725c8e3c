package com.fennotro;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.torvorix.crypto.MD5Code;

import start.ServerProcess;

/** The stand-in server answers a login POST, sent as AccountLoginActivity sends it, through the hosts mapping. */
public class ServerTest {

    @BeforeClass
    public static void server() throws Exception {
        ServerProcess.ensureRunning();
    }

    private static JsonObject login(String email, String password) throws Exception {
        HttpPost post = new HttpPost("http://i.portal.example/users/login.json");
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("email", email));
        form.add(new BasicNameValuePair("password", MD5Code.MD5(password.getBytes())));
        form.add(new BasicNameValuePair("openid", MD5Code.MD5("02:00:00:00:00:00".getBytes())));
        form.add(new BasicNameValuePair("fennotro", "2"));
        form.add(new BasicNameValuePair("lang", "en"));
        form.add(new BasicNameValuePair("name", "robolectric"));
        form.add(new BasicNameValuePair("sys", "Android15"));
        post.setEntity(new UrlEncodedFormEntity(form));
        String body = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    public void loginAnswersOneForTheSeededAccountAndMinusTwelveForAWrongPassword() throws Exception {
        JsonObject ok = login("demo@mail.example", "demo1234");
        assertEquals("1", ok.get("code").getAsString());
        assertEquals("10001", ok.get("uid").getAsString());
        for (String key : new String[] {"uc_uid", "vip", "role", "token", "zhName", "mobile", "is_real", "ispaypassword"})
            ok.get(key).getAsString();

        JsonObject wrong = login("demo@mail.example", "wrong-password");
        assertEquals("-12", wrong.get("code").getAsString());
        wrong.get("msg").getAsString();
    }
}
