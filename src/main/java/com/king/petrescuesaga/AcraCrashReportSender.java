/*
 * Sends each crash report as a JSON-RPC style POST. buildJson packs a stored user id, an empty
 * install id, the app version name and a text dump of the configured report fields into a params
 * array, and send posts it with JSON headers. If reading the id or the version fails, the default
 * value is kept; only encoding and I/O errors reach the caller, wrapped in ReportSenderException.
 */
package com.king.petrescuesaga;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AcraCrashReportSender implements ReportSender {

	private Context mContext;

	public AcraCrashReportSender(Context context) {
		mContext = context;
	}

	@Override
	public void send(CrashReportData errorContent) throws ReportSenderException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {

			String json = buildJson(errorContent);

			HttpPost httpPost = new HttpPost(System.getProperty("crashreport.url", "https://crashreports.example/rpc/ClientApi"));
			httpPost.setEntity(new StringEntity(json));
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			// Execute HTTP Post Request
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws an IOException subclass for status codes of 300 or more,
			// so a rejected post is reported the same way as a network failure.
			httpClient.execute(httpPost, responseHandler);
		} catch (UnsupportedEncodingException ueEx) {
			Log.i("Acra crash reporter", "UnsupportedEncodingException " + ueEx);
			ueEx.printStackTrace();
			throw new ReportSenderException("UnsupportedEncodingException", ueEx);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			Log.i("Acra crash reporter", "IOException " + ioEx);
			throw new ReportSenderException("IOException", ioEx);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private String buildJson(CrashReportData errorContent) {
		StringBuilder builder = new StringBuilder();
		builder
				.append("{\n\"method\":\"ClientHealthTracking.androidClientCrashReport\",\n\"id\": 1,\n\"params\" : [");

		// Stays 0 if the file is missing, empty or unreadable, because every exception below is
		// caught and only logged.
		long coreUserId = 0;

		try {
			File privateStorage = mContext.getDir("storage", Context.MODE_PRIVATE);

			FileInputStream fis = new FileInputStream(privateStorage.getAbsolutePath() + "/" + "_ls_coreuserid");
			byte[] buf = new byte[256];
			// A single read of at most 256 bytes; any content past that is not read.
			int len = fis.read(buf, 0, 256);

			if (len > 0)
			{
				//0xCD constant for XOR cipher id to id
				for (int i = 0; i < len; i++)
				{
					// Each byte is XORed, then 0x30 is subtracted and the result is appended as a
					// base-10 digit: bytes that become 0x34 and then 0x32 give 4, then 4*10+2 =
					// 42.
					buf[i] = ( byte )(buf[i] ^ 0xCD);
					long val = buf[i] - 0x30;
					coreUserId *= 10l;
					coreUserId += val;
				}
			}
			fis.close();
		}
		catch (Exception ex) {
			Log.i("Acra crash reporter", "coreUserId Exception" + ex);
		}
		
		builder.append(coreUserId);

		String installId = "";
		String versionName = "";

		try {
			PackageManager packageManager = mContext.getPackageManager();
			if (packageManager != null) {
				PackageInfo pi = packageManager.getPackageInfo(mContext.getPackageName(), 0);
				if (pi != null)
					versionName = pi.versionName;
			}
		} catch (Exception ex) {
			Log.i("Acra crash reporter", "versionName Exception" + ex);
		}

		builder.append(", \"" + installId + "\", \"" + versionName + "\", \"");

		// When no custom fields are configured, the default mail field list is used instead.
		ReportField[] fields = ACRA.getConfig().customReportContent();
		if (fields.length == 0) {
			fields = ACRA.DEFAULT_MAIL_REPORT_FIELDS;
		}

		for (ReportField field : fields) {
			// Each field is written as NAME=value plus a newline, escaped for JSON, all inside the
			// single quoted string opened above.
			String entry = JSONObject.quote(field.toString() + "=" + errorContent.get(field) + "\n");
			builder.append(entry, 1, entry.length() - 1);
		}

		// Closes the quoted string, the params array and the outer object.
		builder.append("\"]\n}");

		return builder.toString();
	}
}
