package jp.co.quanetro.spass;

import java.util.List;

import javax.swing.SwingWorker;

import jp.co.quanetro.lib.QuanetroCommon;

/**
 * Posts parameters to a URL in the background, optionally through a proxy.
 */
public class SlinkSwingWorker extends SwingWorker<String, Object> {

    /**
     * Seconds: the connect and read timeouts of postData, and the subclasses' wait for the result.
     */
    public static final int TIMEOUT = 10;

    private String          mUrl;
    private String          mParams;
    private String[]        mProxyinfo;

    public SlinkSwingWorker(String url, String params, String[] proxyinfo) {
        this.mUrl = url;
        this.mParams = params;
        this.mProxyinfo = proxyinfo;
    }

    @Override
    public String doInBackground() {
        // Runs off the event dispatch thread; the returned string becomes the result of get(), and
        // proxyinfo is handed through unchanged.
        return QuanetroCommon.postData(this.mUrl, this.mParams, this.mProxyinfo);
    }

    @Override
    public void done() {
    }

    @Override
    public void process(List<Object> pairs) {
    }

}
