package galrerel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.SwingWorker;

import model.generator.ZephyrCodeGen;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import galrerel.preferences.PreferenceConstant;
import galrerel.preferences.ZapiPreferences;

/**
 * Sends a job's request to its host in the background and hands the job back to its spawner on
 * the Swing thread. With iterator comprehension on, an ...-iter-start request is followed by
 * ...-iter-next requests until no records are left, then by ...-iter-end.
 */
public class ExecuteJob extends SwingWorker<Void, Void> {

	private final Job job;
	private final JobSpawner spawner;

	public ExecuteJob(Job job, JobSpawner spawner) {
		this.job = job;
		this.spawner = spawner;
	}

	@Override
	protected Void doInBackground() {
		long start = System.currentTimeMillis();
		try {
			StringBuilder output = new StringBuilder(send(job.getInput()));
			String api = job.getApi();
			if (api != null && api.endsWith("-iter-start") && ZapiPreferences.getBoolean(PreferenceConstant.ENABLE_ITERATORS))
				iterate(api.substring(0, api.length() - "-start".length()), output);
			job.setOutput(output.toString());
			job.setSuccess(true);
		} catch (Exception e) {
			job.setOutput(e.getMessage());
			job.setSuccess(false);
		}
		job.setExecuteTime(System.currentTimeMillis() - start);
		return null;
	}

	@Override
	protected void done() {
		spawner.jobComplete(job);
	}

	/**
	 * Runs ITER-next with the start reply's tag until a reply holds no records, then ITER-end,
	 * each in the envelope of the job's request.
	 */
	private void iterate(String iterApi, StringBuilder output) throws Exception {
		String reply = output.toString();
		String tag;
		try {
			tag = ZephyrCodeGen.parseNonvalidating(reply).valueOf("//tag");
		} catch (Exception e) {
			return; // no XML reply to iterate over, such as "Unauthorized"
		}
		if (tag.isEmpty())
			return; // the start failed
		String fetchSize = Integer.toString(ZapiPreferences.getInt(PreferenceConstant.ITERATOR_FETCH_SIZE));
		do {
			reply = send(request(iterApi + "-next", "tag", tag, "maximum", fetchSize));
			output.append("\n").append(reply);
		} while (!ZephyrCodeGen.parseNonvalidating(reply).valueOf("//records").matches("0?"));
		output.append("\n").append(send(request(iterApi + "-end", "tag", tag)));
	}

	private String request(String api, String... children) throws Exception {
		Element envelope = ZephyrCodeGen.parseNonvalidating(job.getInput()).getRootElement();
		envelope.clearContent();
		Element apiElement = envelope.addElement(api);
		for (int i = 0; i < children.length; i += 2)
			apiElement.addElement(children[i]).setText(children[i + 1]);
		return envelope.asXML();
	}

	/**
	 * POSTs the XML and answers the reply's body, or the status's reason for any status but 200.
	 * The HTTP header of the last reply is kept in the job.
	 */
	private String send(String xml) throws Exception {
		ConnectionInfo info = job.getConnectionInfo();
		ConnectionType type = info.getConnectionType();
		String path = (type == ConnectionType.DFM || type == ConnectionType.DFM_SECURE) ? "/apis/XMLrequest"
				: "/servlets/netapp.servlets.admin.XMLrequest_filer";
		URL url = new URL(info.getProtocol().toLowerCase(), info.getHost().trim(), info.getPort(), path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (conn instanceof HttpsURLConnection)
			trustHost((HttpsURLConnection) conn);
		String credentials = info.getUsername() + ":" + info.getPassword();
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
		conn.setRequestProperty("Content-Type", "text/xml");
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.close();

		int status = conn.getResponseCode();
		StringBuilder header = new StringBuilder();
		for (int i = 0; conn.getHeaderField(i) != null; i++) {
			String key = conn.getHeaderFieldKey(i);
			header.append(key == null ? "" : key + ": ").append(conn.getHeaderField(i)).append("\n");
		}
		job.setHTTPHeader(header.toString());
		if (status != HttpURLConnection.HTTP_OK)
			return conn.getResponseMessage();

		String body = read(conn.getInputStream());
		if (!ZapiPreferences.getBoolean(PreferenceConstant.FORMAT_OUTPUT))
			return body;
		try {
			return format(ZephyrCodeGen.parseNonvalidating(body));
		} catch (Exception e) {
			return body;
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}

	/**
	 * Pretty-printed; an element that holds only text stays on one line.
	 */
	private static String format(Document doc) throws IOException {
		StringWriter writer = new StringWriter();
		XMLWriter xmlWriter = new XMLWriter(writer, OutputFormat.createPrettyPrint());
		xmlWriter.write(doc);
		xmlWriter.flush();
		return writer.toString();
	}

	/**
	 * Storage systems and DFM servers present self-signed certificates, so this connection takes
	 * the host's certificate as it is.
	 */
	private static void trustHost(HttpsURLConnection conn) throws Exception {
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { trustAll }, null);
		conn.setSSLSocketFactory(context.getSocketFactory());
		conn.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}
}
