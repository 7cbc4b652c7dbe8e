/*
 * Finds mail server settings for an e-mail domain, as a Provider holding incoming and outgoing URI
 * and username templates, from Thunderbird-style autoconfig XML. A lookup tries a bundled XML
 * resource, then AccountSetupBasics, and then the remote Thunderbird autoconfig service on a
 * background AsyncTask whose result reaches a ProviderCaller. parseXmlProviders is the shared
 * parser: it collects each server as a string array indexed by the *_index constants, ranks the
 * arrays with providerThunderComparator and turns the best into URI templates. The other methods
 * download every remote config into one public file, log the links on a page, test one domain
 * through a dialog, and format a Provider as text.
 */
package mitalia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.setup.AccountSetupBasics;
import com.mitalia.k9.activity.setup.AccountSetupBasics.Provider;

import mitalia.App;
import mitalia.Dialogs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Providers {

    /**
     * Receives the remote lookup's lifecycle on the UI thread: onPreExecute before the download
     * starts, and onPostExecute with the parsed Provider or null.
     */
    public interface ProviderCaller{
        void onPreExecute();
        void onPostExecute(Provider provider);
    }


    /**
     * Positions within each server array; each index also picks its tag name in providerInfoTags,
     * so both must keep the same order.
     */
    public static final int
            type_index=0,
            hostname_index=1,
            port_index=2,
            socket_index=3,
            authentication_index=4,
            username_index=5;
    /**
     * type is read as an attribute of incomingServer or outgoingServer; the other five are child
     * element names whose text is stored.
     */
    public static final String[] providerInfoTags = { "type", "hostname", "port", "socketType", "authentication" ,"username" };

    /**
     * Puts the preferred server first: IMAP before any other type, then SSL before other sockets.
     * For example, lhs {pop3, SSL} against rhs {imap, STARTTLS} returns 1, so the IMAP entry sorts
     * first; between two POP3 entries, the SSL one gets -1. A missing type or socketType makes
     * compare throw, which parseXmlProviders turns into a null result.
     */
    public static final Comparator<String[]> providerThunderComparator = new Comparator<String[]>() {

        /**
         * Sorting is from best to last:
         * - IMAP is best
         * - SSL
         */
        @Override
        public int compare(String[] lhs, String[] rhs) {

            boolean lhImap = lhs[type_index].equals("imap");
            boolean lhSSL = lhs[socket_index].equals("SSL");
            boolean rhImap = rhs[type_index].equals("imap");
            boolean rhSSL = rhs[socket_index].equals("SSL");
            // Reached when at least one side is IMAP; if both are, SSL decides.
            if (lhImap || rhImap){
                //if rh is imap and lh is not then it is last
                if (rhImap&&!lhImap)
                    return 1;
                else if (lhImap && !rhImap)
                    return -1;
                else if (lhSSL)
                    return -1;
                else if (rhSSL)
                    return 1;
                else return 0;
            }else
            if (lhSSL)
                return -1;
            else if (rhSSL)
                return 1;
            else return 0 ;
        }
    };

    /**
     * Reads a namespace-less attribute, giving null when it is absent.
     */
    private static String getXmlAttribute(Activity con, XmlPullParser xml, String name) {
        return xml.getAttributeValue(null,name);
    }

    /**
     * Searches the bundled provider resource, requiring the provider id to equal the domain
     * ignoring case; the parser is closed on return.
     */
    public static Provider findProviderLocalThunderBird(Activity act, String domain){
        try (XmlResourceParser xml = act.getResources().getXml(R.xml.providers_thund)) {
            return parseXmlProviders(act,xml,domain,true);
        }
    }

    /**
     * Returns a provider found synchronously, else null. When remote is true and both local
     * sources fail, a background lookup is also started and its result arrives later through
     * caller.onPostExecute, so callers must handle a null return together with that callback.
     */
    public static Provider findBestProvider(final ProviderCaller caller, final Activity act, String domain, boolean remote){
        Provider provider= findProviderLocalThunderBird(act,domain);
        if (provider==null)//fallback in original
            provider = AccountSetupBasics.findProviderForDomain(act,domain);
        if (provider==null && remote){ //it is going to be asynchronous
            findProviderRemoteThunderBird(caller,act,domain);
        }
        return provider;
    }

    /**
     * Consults a thunderbird repository with the specified domain.
     * @param caller ProviderCaller used to notify the asynchronous task
     * @param act
     * @param domain
     */
    public static void findProviderRemoteThunderBird(final ProviderCaller caller, final Activity act, final String domain){
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread, keeping the network fetch and parsing off the UI thread.
        new AsyncTask<Void,Integer,Provider>(){
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            caller.onPreExecute();
        }
        @Override
        protected Provider doInBackground(Void... voids) {
            // matchDomain is false because the reply describes only the requested domain. A failed
            // download gives a null parser, which the parser's catch turns into a null Provider.
            return parseXmlProviders(act,loadFromRemote(domain),domain,false);
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Provider provider) {
            super.onPostExecute(provider);
            caller.onPostExecute(provider);
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }.execute();}

    /**
     * Parse providers.xml from thunderbird or overtheair
     * @return Provider with thunderbird info or null in case of error parsing or whatever.
     */
    private static Provider parseXmlProviders(Activity act, XmlPullParser xml, String domain, boolean matchDomain) {
        // Server arrays in document order; each is filled in as its child tags are read.
        final List<String[]> incomingServers = new ArrayList<String[]>();
        final List<String[]> outgoingServers = new ArrayList<String[]>();
        Provider mProvider=null;
        // Points at the most recently opened server, incoming or outgoing. The hostname, port,
        // socketType, authentication and username tags write into it, so they must appear inside
        // their server element.
        String[] server=null;
        try {
            int xmlEventType;
            while ((xmlEventType = xml.next()) != XmlPullParser.END_DOCUMENT) {
                // With matchDomain, only an emailProvider whose id equals the domain ignoring case
                // starts collection, and tags of other providers are skipped because mProvider
                // stays null. Without it, the first provider in the document is taken.
                if (xmlEventType == XmlPullParser.START_TAG && "emailProvider".equals(xml.getName()) && (!matchDomain || domain.equalsIgnoreCase(getXmlAttribute(act,xml,"id")))) {
                    mProvider = new Provider();
                    mProvider.id = getXmlAttribute(act, xml, "id");
                    mProvider.label = null;
                    // The id doubles as the domain; label and note are left null.
                    mProvider.domain = mProvider.id;
                    mProvider.note = null;
                }else if(xmlEventType == XmlPullParser.START_TAG && "incomingServer".equals(xml.getName()) && mProvider!=null){
                    server = new String[providerInfoTags.length];
                    server[type_index]=getXmlAttribute(act,xml,providerInfoTags[type_index]);
                    incomingServers.add(server);
                }else
                if (xmlEventType == XmlPullParser.START_TAG && providerInfoTags[hostname_index].equals(xml.getName())&& mProvider!=null){//hostName
                    // nextText consumes the element's text and moves to its end tag.
                    server[hostname_index]=xml.nextText();
                } else
                if (xmlEventType == XmlPullParser.START_TAG && providerInfoTags[port_index].equals(xml.getName())&& mProvider!=null){//port
                    server[port_index]=xml.nextText();
                }else
                if (xmlEventType == XmlPullParser.START_TAG && providerInfoTags[socket_index].equals(xml.getName())&& mProvider!=null){//socket
                    server[socket_index]=xml.nextText();
                }else
                if (xmlEventType == XmlPullParser.START_TAG && providerInfoTags[authentication_index].equals(xml.getName())&& mProvider!=null){//auth
                    server[authentication_index]=xml.nextText();
                }else
                if (xmlEventType == XmlPullParser.START_TAG && providerInfoTags[username_index].equals(xml.getName())&& mProvider!=null){//username
                    server[username_index]=xml.nextText();
                }else
                if (xmlEventType == XmlPullParser.START_TAG && "outgoingServer".equals(xml.getName())&& mProvider!=null){
                    server= new String[providerInfoTags.length];
                    server[type_index]=getXmlAttribute(act,xml,providerInfoTags[type_index]);
                    outgoingServers.add(server);
                }
                else if (xmlEventType==XmlPullParser.END_TAG && "emailProvider".equals(xml.getName()) && mProvider!=null){
                    // Runs when the chosen provider closes. After sorting, index 0 is the
                    // preferred server. If either list is empty, get(0) throws and the catch
                    // returns null.
                    Collections.sort(incomingServers,providerThunderComparator);
                    Collections.sort(outgoingServers,providerThunderComparator);
                    mProvider.incomingUriTemplate= new URI(buildUriFromThunder(incomingServers.get(0)));
                    mProvider.incomingUsernameTemplate = decodeUserNameFromThunder(incomingServers.get(0)[username_index]);
                    mProvider.outgoingUriTemplate = new URI(buildUriFromThunder(outgoingServers.get(0)));
                    mProvider.outgoingUsernameTemplate=decodeUserNameFromThunder(outgoingServers.get(0)[username_index]);
                    return mProvider;
                }
            }
        } catch (Exception e) {
            Log.e("AtomicGonza","okAG Error parsing provider"+e.getMessage() +" "+e.getStackTrace()[0].toString());
            return  null;
        }
        // Reached when the document ends without a selected provider being closed, for example
        // when no id matched.
        return  null;
    }

    /**
     * Builds a parser over the autoconfig reply for the domain, or returns null on any error.
     */
    private static XmlPullParser loadFromRemote(String domain){
        XmlPullParser parser = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            final String url = "https://autoconfig.thunderbird.net/v1.1/" + domain;
            // The reply is read whole, so that the connection is closed before parsing.
            try (InputStream stream = new URL(url).openStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = stream.read(b)) > 0; ) bytes.write(b, 0, n);
                // A null encoding lets the parser detect it from the XML itself.
                parser.setInput(new ByteArrayInputStream(bytes.toByteArray()),null);
            }
        }
        catch (Exception e){
            Log.e("AtomicGonza","okAG  Error fetching provider from url "+e.getMessage()+" "+e.getStackTrace()[0].toString() +"  at "+new Exception().getStackTrace()[0].toString());
            return null;
        }
        return parser;
    }

    private static String buildUriFromThunder(String[] server){
        String type= decodeTypeFromThunder(server[type_index]),
        socket = decodeSocketFromThunder(server[socket_index]),
        port = server[port_index];
        if (port!=null && port.length()!=0)
            port=":"+port;
        else port="";//no port if it is empty
        String uri =type+
            ((socket!=null)?
                ("+"+ socket +"+"):
                (""))+
                "://"+
                server[hostname_index]+
                port;

        return uri;
    }


    /**
     * Decodes socket from thunder: null for empty or 'plain', 'tls' for STARTTLS, otherwise the socket in lowercase
     */
    private static String decodeSocketFromThunder(String socket){
        if (socket==null || socket.length()==0)
            return null;
        if (socket.contains("plain"))
            return null;
        else if( socket.contains("STARTTLS"))
            return "tls";
        else return socket.toLowerCase();
    }


    /**
     * Returns the type in lowercase
     */
    private static String decodeTypeFromThunder(String type){
        if (type==null || type.length()==0)
            return null;
        type= type.toLowerCase();
        return type;
    }

    /**
     * Decodes the username to one of the following:
     * -$email
     * -$user
     */
    private static String decodeUserNameFromThunder(String username){
        // Any other non-empty value maps to $user.
        if (username==null || username.length()==0)
            return null;
        if (username.contains("EMAILADDRESS"))
            return  "$email";
        else return "$user";
    }


    /**
     * Rebuilds a combined provider file from the remote service on a worker thread, showing a
     * toast first and the outcome in a dialog afterwards.
     */
    public static void getProvidersRemote(final Activity act){
        new AsyncTask<Void,Integer,String>(){
            @Override
            protected void onPreExecute() {
                Toast.makeText(act,"querying",Toast.LENGTH_SHORT).show();
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(Void... voids) {
                // The count reflects the domains found even when writing the file fails.
                ArrayList<String> domains = new ArrayList<String>();
                String result = getDomains(domains);
                return  "find "+domains.size()+" domains\n"+result;
            }

            // Fills domains from the service's directory listing, then downloads each domain's
            // config and writes them all to one public file. Returns done or an error message.
            private String getDomains(ArrayList<String> domains) {
                final String url = "https://autoconfig.thunderbird.net/v1.1/?C=S;O=D";
                final String result = queryWeb(url);
                // Only href targets containing a dot are kept as domains.
                Pattern pattern = Pattern.compile("(?:href)=\"([^\"]+)");
                Matcher matcher = pattern.matcher(result);
                while (matcher.find()){
                    String substr = matcher.group(1);
                    if (substr.contains("."))
                        domains.add(substr);
                }
                File file =mitalia.FilesUtils.getPublicFile("providers_thund", "xml");
                StringBuilder builder=new StringBuilder();
                try (FileWriter writer = new FileWriter(file)) {
                    for (int i=0;i<domains.size();i++){
                        Log.e("AtomicGonza", "okAG domain " + i + "/" + domains.size() + " " + new Exception().getStackTrace()[0].toString());
                        String domain = domains.get(i);
                        String s = queryWeb("https://autoconfig.thunderbird.net/v1.1/"+domain);
                        // Every emailProvider id in the reply is rewritten to the domain it was
                        // fetched for, the key that parseXmlProviders compares when matchDomain is
                        // true.
                        pattern=Pattern.compile("(?:emailProvider id)=\"([^\"]+)");
                        matcher=pattern.matcher(s);
                        while(matcher.find()){
                            String str = matcher.group(1);
                            s=s.replace("emailProvider id=\""+str,("emailProvider id=\""+domain));
                        }
                        //extract domain
                        pattern=Pattern.compile("<domain>(.*?)</domain>");
                        // Removes every domain element. queryWeb has already joined the lines, so
                        // the non-greedy match never needs to cross a line break.
                        matcher=pattern.matcher(s);
                        s = matcher.replaceAll("");
                        builder.append("\n").append(s);
                        Log.e("AtomicGonza", "okAG domain " + i + " sucess " + new Exception().getStackTrace()[0].toString());
                    }

                    // All configs are written in one go after the loop; a failed write returns the
                    // error text instead of done.
                    String s = "\n"+builder.toString();
                    writer.write(s);
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Error " + e.getMessage();
                }
                return "done";
            }

            // Returns the body with line breaks removed. On an I/O error it returns the text read
            // so far, which may be empty.
            private String queryWeb(String webAddress) {
                StringBuilder builder = new StringBuilder();
                URL url;
                HttpURLConnection connection = null;
                BufferedReader inReader = null;
                try {
                    url = new URL(webAddress);

                    connection = (HttpURLConnection) url.openConnection();
                    InputStream inputStream = connection.getInputStream();
                    inReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = inReader.readLine()) != null) {
                        builder.append(line);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The reader and the connection are released whether or not the read
                    // succeeded.
                    if (inReader != null) {
                        try {
                            inReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return builder.toString();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Dialogs.show(act,s);
            }
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.execute();
    }

    /**
     * Posts to url through Volley and blocks the calling thread for up to 30 seconds waiting for
     * the reply, then logs each link found. Errors and timeouts are only logged.
     */
    public static String queryProvider(String url,Context context){
        RequestFuture<String> future = RequestFuture.newFuture();
        Log.e("AtomicGonza","okAG querying link.. "+url);
        StringRequest req = new StringRequest(
                Request.Method.POST, url, future, future){
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // networkResponse is null for errors without an HTTP reply, such as no connection,
                // so status and body are logged only when present.
                if(volleyError.networkResponse != null){
                    Log.e("AtomicGonza","okAG ERROR CODE: "+volleyError.networkResponse.statusCode+" data: "+new String(volleyError.networkResponse.data)+" "+new Exception().getStackTrace()[0].toString());
                }
                return super.parseNetworkError(volleyError);
            }
        };

        RequestQueue  request = App.newRequestQueue(context);
        request.add(req);

        try {
            // Throws TimeoutException after 30 seconds, which the catch below logs.
            String str = future.get(30, TimeUnit.SECONDS);
            // Each link is the text between href=" and the next quote.
            Pattern pattern = Pattern.compile("href=\"([^\"]*)\"");
            Matcher matcher = pattern.matcher(str);
            while(matcher.find()){
                Log.e("AtomicGonza","okAG Found link: "+matcher.group(1));
            }
        } catch (Exception e) {
            Log.e("AtomicGonza","okAG ERRROR getting providers "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the same remote lookup as findProviderRemoteThunderBird but reports to the setup
     * screen: a progress indicator while working, then a dialog showing the provider's text or
     * null.
     */
    public static void testProviderRemoteThunderBird(final AccountSetupBasics act,final String domain){
        new AsyncTask<Void,Integer,Provider>(){
            @Override
            protected void onPreExecute() {
                act.showProgress(true);
                super.onPreExecute();
            }
            @Override
            protected Provider doInBackground(Void... voids) {
                return parseXmlProviders(act,loadFromRemote(domain),domain,false);
            }
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(final Provider prov) {
                super.onPostExecute(prov);
                // On success the dialog title and link use prov.id, which comes from the reply and
                // may differ from the requested domain; on failure the requested domain is used.
                if (prov!=null){
                    act.showProgress(false);
                    Dialogs.show(act,Providers.toString(prov),prov.id, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flags keep the opened page out of the recent-apps list and the
                            // back stack.
                            act.startActivity(new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).setData(Uri.parse("https://autoconfig.thunderbird.net/v1.1/"+prov.id)));
                        }
                    });
                }
                else{
                    act.showProgress(false);
                    Dialogs.show(act,"null",domain, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            act.startActivity(new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).setData(Uri.parse("https://autoconfig.thunderbird.net/v1.1/"+domain)));
                        }
                    });
                }

            }
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.execute();
    }

    /**
     * Multi-line text of all four templates, starting with a space and a newline; a null provider
     * gives the text null.
     */
    public static final String toString(Provider prov) {
        return (prov != null) ? (
                " " +
                        "\ndomain: "+prov.id +
                        "\n---incomingUriTemplate---\n"+prov.incomingUriTemplate+"\n" +
                        "---incomingUsernameTemplate---\n"+prov.incomingUsernameTemplate+"\n" +
                        "---outgoingUriTemplate---\n"+prov.outgoingUriTemplate+"\n" +
                        "---outgoingUsernameTemplate---\n"+prov.outgoingUsernameTemplate):
                ("null");
    }

    /**
     * Same layout restricted to the incoming templates.
     */
    public static final String toStringIncoming(Provider prov) {
        return (prov != null) ? (
                " " +
                        "\ndomain: "+prov.id +
                        "\n---incomingUriTemplate---\n"+prov.incomingUriTemplate+"\n" +
                        "---incomingUsernameTemplate---\n"+prov.incomingUsernameTemplate):
                ("null");
    }

    /**
     * Same layout restricted to the outgoing templates.
     */
    public static final String toStringOutgoing(Provider prov) {
        return (prov != null) ? (
                " " +
                        "\ndomain: "+prov.id +
                        "\n---outgoingUriTemplate---\n"+prov.outgoingUriTemplate+"\n" +
                        "---outgoingUsernameTemplate---\n"+prov.outgoingUsernameTemplate):
                ("null");
    }

}
