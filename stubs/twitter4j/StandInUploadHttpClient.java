/*
 * Stand-in helper for twitter4j 4.0.7: an HttpClient (named by the system property twitter4j.http.httpClient, which
 * standin.twitter.TwitterApiServer.pointTwitter4jHere() sets) that sends requests for Twitter's upload host to the
 * REST base that the configuration names, because twitter4j has no property for its upload URL. All other requests
 * go out unchanged.
 */
package twitter4j;

import twitter4j.conf.ConfigurationBuilder;

public class StandInUploadHttpClient extends HttpClientImpl {
    private static final String UPLOAD_BASE_URL = "https://upload.twitter.com/1.1/";

    public StandInUploadHttpClient(HttpClientConfiguration conf) {
        super(conf);
    }

    @Override
    public HttpResponse handleRequest(HttpRequest req) throws TwitterException {
        if (req.getURL().startsWith(UPLOAD_BASE_URL)) {
            // Unlike HttpClientImpl, this moves the path after the upload base, e.g.
            // media/upload.json, onto the REST base.
            String url = new ConfigurationBuilder().build().getRestBaseURL() + req.getURL().substring(UPLOAD_BASE_URL.length());
            req = new HttpRequest(req.getMethod(), url, req.getParameters(), req.getAuthorization(), req.getRequestHeaders());
        }
        return super.handleRequest(req);
    }
}
