/*
 * Fetches a URL's whole body into memory on a new thread and reports to the listener from that
 * thread. Only a 2xx response whose content type does not start with "text/" counts as success.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL on its own thread. A failed fetch first calls onError; onLoaded always ends it,
 * with the bytes, or with no data and the error code.
 */
final class Downloader extends Thread
{
	interface DownloadListener
	{
		void onLoaded(LoadResult loadResult);

		void onError(String badHtml, int error);
	}

	/** The server answered with an error status; its text comes with the error. */
	static final int ERROR_HTTP = -1;
	/** The connection failed; no text. */
	static final int ERROR_IO = -2;
	/** A text page came where audio was expected; its text comes with the error. */
	static final int ERROR_NOT_AUDIO = -3;

	private final String url;
	private final DownloadListener listener;

	Downloader(String url, DownloadListener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run(){
		int error;
		String text = null;

		try{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Integer division maps 200 to 299 to 2, so for example 204 is ok and 404 is not.
			boolean ok = (connection.getResponseCode() / 100 == 2);
			// The error stream can be null when the server sent no body; the null check then
			// leaves bytes empty.
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			if (in != null){
				try (InputStream stream = in){
					byte[] buffer = new byte[16384];
					for (int n = stream.read(buffer); n >= 0; n = stream.read(buffer))
						bytes.write(buffer, 0, n);
				}
			}

			// String.valueOf turns a missing type into "null", which does not start with "text/",
			// so an untyped 2xx body counts as success.
			String type = String.valueOf(connection.getContentType());

			if (ok && !type.startsWith("text/")){
				listener.onLoaded(new LoadResult(bytes.toByteArray(), 0));
				return;
			}

			// A 2xx status reaching this line had a text type.
			error = ok ? ERROR_NOT_AUDIO : ERROR_HTTP;
			// Decoded as UTF-8 whatever charset the server named.
			text = bytes.toString("UTF-8");
		} catch (IOException e){
			// A failure while connecting or reading; text stays null.
			error = ERROR_IO;
		}

		// Every failed fetch calls onError first and onLoaded second; only the successful return
		// skips both lines.
		listener.onError(text, error);
		listener.onLoaded(new LoadResult(null, error));
	}
}
