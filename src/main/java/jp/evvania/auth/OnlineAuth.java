/*
 * Reads a serial key from a launch URI and checks it against a remote activation service at most
 * once per local day. getSN takes the key from the intent data and sends a one-time mail request
 * when name and mail are also present; otherwise it falls back to the stored serial. onlineauth
 * takes that serial and posts an XML request. It maps the HTTP status and the parsed reply to a
 * result string, stores the day and an authorized flag in SharedPreferences, and returns 1 or an
 * error code. xmlParser can overwrite auth_error, so returned codes depend on the last reply
 * parsed.
 */
package jp.evvania.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OnlineAuth
{

  public static final String PREFS_NAME = "PreferencesFile";

  private String urlhost = "http://activation.example/Activation/requestActivation";
  private String mailurl = "http://mailcheck.example/sendmail.php";
  private String DEFULT_PRES = "NO_SERIAL";

  private boolean hasAuthed = false;
  private String parameters = "";
  /**
   * Error code returned on failure. It starts at 20 and is replaced by the detail value of a
   * failing reply in xmlParser, keeping that value for later calls on this instance.
   */
  private int auth_error = 20;

  public String getSN(final Context contexta, Intent intent, final String udids) {

    Uri urid = intent.getData();
    String sn = DEFULT_PRES;
    // A launch without data returns NO_SERIAL without reading the stored serial.
    if (urid == null) {

      sn = DEFULT_PRES;
    } else
    {
      sn = urid.getQueryParameter("key");
      //save to setting
      SharedPreferences settings = contexta.getSharedPreferences(PREFS_NAME, 0);
      SharedPreferences.Editor editor = settings.edit();
      // A key of three or more characters is returned as given. A missing or shorter key is
      // replaced by the stored serial, or by NO_SERIAL.
      if ((sn != null && sn.length() > 2)) {
        //拼邮件内容
        boolean has_sended = settings.getBoolean("KMS_MAIL_SENDED", false);
        if (!has_sended)
        {
          String pramas = "";
          String firstName = urid.getQueryParameter("firstName");
          String lastName = urid.getQueryParameter("lastName");
          String mail = urid.getQueryParameter("mail");
          // Mail is sent and the serial is saved only when all three fields are present. Otherwise
          // nothing is written, but the key is still returned.
          if (firstName != null && lastName != null && mail != null) {
            try
            {
              String fname = firstName + " " + lastName;

              pramas = "key=" + sn + "&mail=" + mail + "&name=" + fname + "&md5=1111";
              // The whole string, separators included, is percent-encoded into one value. The form
              // entity then encodes that value again when posting it as p.
              String js = URLEncoder.encode(pramas, "UTF-8");
              // doSendMail catches all its own exceptions, so the flags below are written whether
              // or not the request succeeded, and later launches never send again.
              doSendMail(mailurl, js, udids);
            } catch (Exception e) {
              e.printStackTrace();
            }
            //set sn sended
            editor.putString("KMS_SERIAL", sn);
            editor.putBoolean("KMS_MAIL_SENDED", true);
            editor.commit();
          }
        }
      }
      else
      {
        sn = settings.getString("KMS_SERIAL", DEFULT_PRES);
      }
    }

    return sn;
  }

  public int onlineauth(final Context contexta, final String udids, final String lang, final String sn) {

    int result;
    // NO_SERIAL yields the current auth_error and an empty serial yields 8, both without a network
    // call.
    if (sn.equals("NO_SERIAL")) {
      return this.auth_error;
    }
    if (sn.equals("")) {
      return 8;
    }
    SharedPreferences settings = contexta.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();

    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    String today = sdf.format(cal.getTime());


    String lasttime = settings.getString("today_is_ok", "1970-01-01");
    hasAuthed = settings.getBoolean("KMS_hasAuthed", false);


    // A successful check stores the formatted day, so later calls on the same day return 1 without
    // contacting the server.
    if (today.equals(lasttime))
    {
      return 1;
    }

    try
    {
      HttpPost method = new HttpPost(urlhost);

      DefaultHttpClient dhc = new DefaultHttpClient();
      dhc.getParams().setParameter("http.connection.timeout", Integer.valueOf(3000));
      dhc.getParams().setParameter("http.socket.timeout", Integer.valueOf(5000));

      String androidid = udids.equals("") ? "123456789" : udids;

      String pkgname = contexta.getPackageName();
      PackageInfo pkinfo = contexta.getPackageManager().getPackageInfo(pkgname, PackageManager.GET_META_DATA);

      String pkgid = pkinfo.versionName + "--" + pkinfo.versionCode;

      // The serial is escaped with htmlEncode, so characters such as < or & in it cannot break its
      // element.
      parameters = "<data><hwId>" + androidid + "</hwId><sn>" + TextUtils.htmlEncode(sn) + "</sn><productVersion>" + lang + "</productVersion><buildId>" + pkgid + "</buildId></data>";

      List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);

      nameValuePair.add(new BasicNameValuePair("xml", parameters));

      method.setEntity(new UrlEncodedFormEntity(nameValuePair));

      String HttpRecInfo = "";
      try
      {
        String vcd = (String)dhc.execute(method, new ResponseHandler() {
          public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            String result = "failed";

            // A 200 reply becomes real_succ or real_failed, depending on xmlParser. Any other
            // status becomes succ for a device already authorized, and failed otherwise.
            switch (response.getStatusLine().getStatusCode())
            {
            case 200:
              String reuslt = EntityUtils.toString(response.getEntity(), "UTF-8");

              if (OnlineAuth.this.xmlParser(reuslt) == 1) {
                result = "real_succ";
              } else {
                result = "real_failed";
              }
              break;
            default:
              if (OnlineAuth.this.hasAuthed) {
                result = "succ";
              }
              break;
            }

            return result;
          } } );
        HttpRecInfo = vcd;
        Log.d("result", vcd);
      } catch (ClientProtocolException e) {
        throw new RuntimeException(e);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      finally
      {
        // The hasAuthed block that follows returns for any device already authorized, even when
        // the request threw. The checks after this try are therefore reached only by devices not
        // yet authorized.
        dhc.getConnectionManager().shutdown();

        // once authorized, only an explicit failure answer revokes it; a network error still passes
        if (hasAuthed) {
          if ((!TextUtils.isEmpty(HttpRecInfo)) && 
            (HttpRecInfo.equals("real_succ"))) {
            editor.putString("today_is_ok", today);
            editor.commit();
          }

          if ((HttpRecInfo.equals("real_failed")) || (HttpRecInfo.equals("failed")))
          {
            return this.auth_error;
          }
          else
          {
            return 1;
          }
        }
      }

      // A first success stores both the day and the authorized flag. From then on, network errors
      // no longer deny access.
      if (HttpRecInfo.equals("real_succ")) {
        editor.putString("today_is_ok", today);
        editor.putBoolean("KMS_hasAuthed", true);
        editor.commit();
        result = 1;
      }
      else if (HttpRecInfo.equals("real_failed"))
      {
        result = this.auth_error;
      }
      else if (hasAuthed)
      {
        result = 1;
      }
      else {
        result = this.auth_error;
      }
    }
    catch (Exception localException)
    {
      result = this.auth_error;
    }

    return result;
  }

  /**
   * Posts the payload with the device id and a fixed sender tag. The reply body is read but not
   * used, and every failure, including a non-200 status, ends in the empty outer catch.
   */
  private void doSendMail(String urlmail, String p, String uu) {
    try {
      HttpPost method = new HttpPost(urlmail);

      DefaultHttpClient dhc = new DefaultHttpClient();
      dhc.getParams().setParameter("http.connection.timeout", Integer.valueOf(3000));
      dhc.getParams().setParameter("http.socket.timeout", Integer.valueOf(5000));

      String androidid = uu.equals("") ? "123456789" : uu;

      List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);

      nameValuePair.add(new BasicNameValuePair("p", p));

      nameValuePair.add(new BasicNameValuePair("ANDROID_ID", androidid));
      nameValuePair.add(new BasicNameValuePair("from", "adroid_kms_client"));

      method.setEntity(new UrlEncodedFormEntity(nameValuePair));
      try
      {
        String vcd = (String)dhc.execute(method, new ResponseHandler() {
          public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            switch (response.getStatusLine().getStatusCode())
            {
            case 200:
              String reuslt = EntityUtils.toString(response.getEntity(), "UTF-8");

              return reuslt;
            default:
              throw new RuntimeException("network error");
            }
          }
        });
      } catch (ClientProtocolException e) {
        throw new RuntimeException(e);
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        dhc.getConnectionManager().shutdown();
      }
    } catch (Exception localException1) {
    }
  }

  /**
   * Returns -1 when the text of a resultCode element ends in 0 or when parsing fails. It returns 1
   * otherwise, including when no resultCode is present.
   */
  private int xmlParser(String vc)
  {
    String tagText_result = "";

    try {
      XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
      XmlPullParser pullparser = pullFactory.newPullParser();
      pullparser.setInput(new StringReader(vc));
      // Event codes follow XmlPullParser: 1 is END_DOCUMENT, 2 is START_TAG and 4 is TEXT. A
      // matched tag's text is read by an extra next call before the loop advances.
      for (int eventType = pullparser.getEventType(); eventType != 1; eventType = pullparser.next())
      {
        String tagName;
        switch (eventType)
        {
        case 2:
          tagName = pullparser.getName();

          if (tagName.equals("resultCode")) {
            eventType = pullparser.next();

            if (eventType == 4)
            {
              String tagText = pullparser.getText();
              tagText_result = tagText;
            }

          }

          // detail is read only after a failing resultCode. For example, resultCode 100 with
          // detail 5 sets auth_error to 5, and onlineauth then returns 5. A non-numeric detail
          // throws, so the method returns -1.
          if ((tagName.equals("detail")) && 
            (tagText_result.endsWith("0"))) {
            eventType = pullparser.next();

            if (eventType == 4)
            {
              String tagText = pullparser.getText();
              this.auth_error = Integer.parseInt(tagText);
            }

          }

          break;
        }
      }
    }
    catch (Exception e) {
      return -1;
    }
    return tagText_result.endsWith("0") ? -1 : 1;
  }
}
