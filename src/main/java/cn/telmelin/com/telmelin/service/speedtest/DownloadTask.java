/*
 * Downloads one URL as part of a speed test, reading the body in 1024-char chunks, counting the
 * reads and discarding the data. doLoop waits for the SpeedMeasureTask baseline, then downloads.
 * When a download ends, the task removes itself from the controller, which stops once its last
 * download is gone.
 */
package cn.telmelin.com.telmelin.service.speedtest;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.bean.NET_STATUS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends NetTask {

	String url;
	SpeedMeasureTask controller;
	int weight;
	int readCount = 0;

	DownloadTask(String url, int weight, SpeedMeasureTask controller) {
		this.url = url;
		this.weight = weight;
		this.controller = controller;
	}

	@Override
	void onFinish() {
		controller.removeDownloadTask(this);
	}

	@Override
	void stop() {
		super.stop();
		readCount = 0;
	}

	@Override
	void doLoop() {
		// Blocks in 100 ms steps until the first speed sample is taken, so downloads start only
		// after latency is known. A stop while waiting ends the task without downloading.
		while (!controller.isBaselineReady()) {
			if (!running)
				return;
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// doLoop does not clear running, so NetTask.run repeats the download, including after a
		// failure, until stop() is called.
		download(url);
	}

	private void download(String urlString) {
		BufferedReader bufferedreader = null;
		try {
			URL url = new URL(urlString);
			URLConnection con = url.openConnection();
			bufferedreader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			char[] cachelines = new char[1024];
			// Ends at end of stream, or once stop has cleared running, which is checked before
			// each read.
			while (running && bufferedreader.read(cachelines) != -1) {
				readCount++;
			}
			if (GApplication.getNetStatus() == NET_STATUS.WIFI) {
				controller.removeDownloadTask(this);
				bufferedreader.close();
				return;
			} else {
				bufferedreader.close();
				controller.removeDownloadTask(this);
				return;
			}

		} catch (SocketException e) {
			if (bufferedreader != null)
				try {
					bufferedreader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		} catch (Exception e) {
			 if (bufferedreader != null)
		         try 
		         {
		          bufferedreader.close();
		         }
		         catch (IOException e1)
		         {
		          e1.printStackTrace();
		         }
		} finally {
			if (bufferedreader != null)
				try {
					bufferedreader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
}
