/*
 * Guesses mail server settings for an address by expanding its domain into ordered tables of
 * candidate encrypted IMAP/POP3 and SMTP endpoints (host prefix, port, username form) and probing
 * each one with a real login. guess runs an AsyncTask whose background step calls checkIncoming
 * and then, once some incoming candidate has connected, checkOutgoing. Each of these starts one
 * thread per candidate in table order, pausing between starts, and the threads record their
 * successes in shared lists and volatile fields. The lists are then sorted with
 * providerGuessedComparator, and the best outgoing template is copied onto the best incoming
 * provider. onPostExecute hands that provider to the calling activity, or shows an auth-failure
 * message, or falls back to manual setup.
 */
package mitalia.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.mitalia.k9.Globals;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.setup.AccountSetupBasics;
import com.mitalia.k9.activity.setup.AccountSetupBasics.Provider;
import com.mitalia.k9.mail.AuthType;
import com.mitalia.k9.mail.AuthenticationFailedException;
import com.mitalia.k9.mail.ConnectionSecurity;
import com.mitalia.k9.mail.MessagingException;
import com.mitalia.k9.mail.NetworkType;
import com.mitalia.k9.mail.ServerSettings;
import com.mitalia.k9.mail.Store;
import com.mitalia.k9.mail.Transport;
import com.mitalia.k9.mail.oauth.OAuth2TokenProvider;
import com.mitalia.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.mitalia.k9.mail.store.RemoteStore;
import com.mitalia.k9.mail.store.StoreConfig;
import com.mitalia.k9.mail.store.imap.ImapStore;
import com.mitalia.k9.mail.store.pop3.Pop3Store;
import com.mitalia.k9.mail.store.webdav.WebDavHttpClient;
import com.mitalia.k9.mail.store.webdav.WebDavStore;
import com.mitalia.k9.mail.transport.SmtpTransport;
import com.mitalia.k9.mail.transport.WebDavTransport;

import mitalia.Dialogs;
import mitalia.activity.ActivityLoginScreen;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GuessProvider
{
    public static final boolean IS_TESTING_GUESS_PROVIDER = false;

    /**
     * Milliseconds slept before starting a probe thread whenever isTimeToPause agrees; with tables
     * of 124 entries or fewer, that is before every probe.
     */
    long timePaused = 550;
    /**
     * Candidate lists built once in the constructor from the address's domain; a table is null if
     * building it threw.
     */
    ArrayList<Provider> incomingTable;
    ArrayList<Provider> outgoingTable;

    // Only encrypted connections: each candidate is tried with the user's password.
    private static final String[] typesIncoming = new String[]{"imap+ssl+","imap+tls+","pop3+ssl+","pop3+tls+"};
    /**
     * Each scheme ends in "+" so that appending "://" yields schemes such as "smtp+ssl+", which
     * the URI builders read by searching for "ssl" or "tls".
     */
    private static final String[] typesOutgoing = new String[]{"smtp+ssl+","smtp+tls+"};
    /**
     * Host prefixes tried before the domain, in preference order; the empty entry probes the bare
     * domain itself.
     */
    private static final String[] prefixDomainImap = new String[]{"mail.","imap.","","imap-mail.","imap.mail."};
    private static final String[] prefixDomainSmtp = new String[]{"mail.","smtp.","","smtp-mail.","smtp.mail.","smtp.pop3.","smtp.pop."};
    private static final String[] prefixDomainPop3 = new String[]{"mail.","pop3.","pop.","","pop-mail.","pop.mail.","pop3-mail.","pop3.mail."};
    /**
     * Port order matters: lower table indexes are probed first and preferred, so the implicit-TLS
     * port comes first.
     */
    private static final String[] portPop3 = new String[]{"995","110"};
    private static final String[] portImap = new String[]{"993","143"};
    private static final String[] portSmtp = new String[]{"587","465","25"};
    /**
     * Username forms: getIncomingStoreUri and getProviderOutgoingTransportUri send the whole
     * address when the template contains "email", and only the part before "@" otherwise.
     */
    private static final String[] userNameMethod = new String[]{"$email","$user"};

    /**
     * Minimal StoreConfig that carries only a store URI, a transport URI and the address; every
     * other getter returns false, 0 or null, and the setters discard their argument. Probes build
     * one with only the side being tested filled in.
     */
    public class StoreConfigBasic implements StoreConfig{
        String storeUri;
        String transportUri;
        String email;

        public StoreConfigBasic(String storeUri, String transportUri, String email){
            this.storeUri = storeUri;
            this.transportUri = transportUri;
            this.email = email;
        }

        @Override
        public String getEmail() { return email;}

        @Override
        public String getStoreUri() {
            return storeUri;
        }

        @Override
        public String getTransportUri() {
            return transportUri;
        }

        @Override
        public boolean subscribedFoldersOnly() { return false; }

        @Override
        public boolean useCompression(NetworkType type) { return false;}

        @Override
        public boolean isRemoteSearchFullText() { return false; }

        @Override
        public boolean allowRemoteSearch() { return false; }

        @Override
        public boolean isPushPollOnConnect() { return false;}

        @Override
        public int getMaximumAutoDownloadMessageSize() { return 0; }

        @Override
        public void setDraftsFolderName(String draftsFolderName) {

        }

        public void setInboxFolderName(String name) {
        }

        public void setArchiveFolderName(String name) {
        }

        public void setSentFolderName(String name) {
        }

        public void setTrashFolderName(String name) {

        }

        public void setSpamFolderName(String name) {
        }

        public void setAutoExpandFolderName(String name) {
        }

        @Override
        public int getIdleRefreshMinutes() {
            return 0;
        }

        @Override
        public String getInboxFolderName() {
            return null;
        }

        @Override
        public String getOutboxFolderName() {
            return null;
        }

        @Override
        public int getDisplayCount() {
            return 0;
        }

        @Override
        public String getDraftsFolderName() {
            return null;
        }
    }

    /**
     * Orders found candidates best-first, reading the incoming template if present and the
     * outgoing one otherwise. Only a scheme starting with "imap" counts as IMAP, so SMTP pairs
     * take the POP3 branch: SSL sorts before non-SSL, and for two non-SSL entries the higher port
     * wins. For example, smtp+tls+ on 587 against smtp+tls+ on 25 gives -1, so 587 sorts first.
     * Collections.sort is stable, so ties keep their order of discovery.
     */
    public final Comparator<Provider> providerGuessedComparator = (Provider o1, Provider o2) -> {

        String o1s = o1.incomingUriTemplate!=null?o1.incomingUriTemplate.toString():o1.outgoingUriTemplate.toString();
        String o2s = o2.incomingUriTemplate!=null?o2.incomingUriTemplate.toString():o2.outgoingUriTemplate.toString();
        boolean o1Imap = o1s.startsWith("imap");
        // The scheme is the text before "://", so "imap+ssl+://host:993" yields "imap+ssl+", which
        // counts as SSL.
        boolean o1ssl = o1s.split("://")[0].contains("ssl");
        boolean o2Imap = o2s.startsWith("imap");
        boolean o2ssl = o2s.split("://")[0].contains("ssl");
        if(o1Imap == o2Imap && o1ssl && o2ssl) return 0;//same protocol, both ssl
        if(!o1Imap && !o2Imap){//Ambos pop3
            if(!o1ssl) {
                if(!o2ssl) { //Busco los puertos
                    try {
                        // The port is the text after the second split on ":"; a template without a
                        // parsable port falls through to 0 (a tie).
                        int o1port = Integer.parseInt(o1s.split("://")[1].split(":")[1]);
                        int o2port = Integer.parseInt(o2s.split("://")[1].split(":")[1]);
                        if(o1port>o2port)
                            return -1;//Es mejor
                        else if(o1port<o2port)
                            return 1;//Es peor
                    }catch (Exception e){}
                    return 0;
                }else
                    return 1;//2 que es ssl es mejor
            }
        }else if(o1Imap && o2Imap) {//Ambos Imap
            if(!o1ssl) {
                if(!o2ssl)
                    return 0;
                else
                    return 1;
            }
        }else if(!o1Imap)//1 es pop3, usualmente 2 es imap pero igual es peor
            return 1;
        return -1;
    };

    /**
     * Incoming candidates that logged in, appended by probe threads under this list's own lock.
     */
    ArrayList<Provider> provIncomingGuessed = new ArrayList<Provider>();

    public GuessProvider(String id){
        incomingTable = getConfigurationTableIncoming(id.split("@")[1]);
        outgoingTable = getConfigurationTableOutgoing(id.split("@")[1]);
    }

    /**
     * Result of the background step: SUCESS when both an incoming and an outgoing candidate
     * connected, AUTH_FAILED when credentials were rejected and no full pair was found, NULL for
     * every other outcome, including any exception.
     */
    public enum STATUS{
        AUTH_FAILED, SUCESS,NULL};

    /**
     * The success flags, best indexes and result lists are fields that are set but never reset, so
     * one instance serves one guess. usingXouath2 chooses XOAUTH2 over PLAIN auth for every probe.
     * act is also read from probe threads, for strings and progress messages.
     */
    public void guess(Activity act, String email, boolean usingXouath2, String password)
    {
        new AsyncTask<Void,Integer,STATUS>(){
            public Provider prov;
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }
            @Override
            protected STATUS doInBackground(Void... params)
            {
                try {
                checkIncoming(act, email, usingXouath2, password);
                if(provIncomingGuessed.size()>0) {
                    // Probes still running may add to the list: it is sorted and read under its lock.
                    synchronized (provIncomingGuessed) {
                        Collections.sort(provIncomingGuessed,providerGuessedComparator);
                        prov = provIncomingGuessed.get(0);
                    }
                    // prov comes from incomingTable and is mutated below, so the table entry
                    // itself becomes the returned result.
                    if(prov!=null) {
                        checkOutgoing(act, email, usingXouath2, password);
                        if (provOutgoingGuessed.size()>0) {
                            synchronized (provOutgoingGuessed) {
                                Collections.sort(provOutgoingGuessed,providerGuessedComparator);
                                // Only the outgoing URI and username templates are taken from the
                                // best outgoing candidate; the incoming side stays as found.
                                prov.outgoingUriTemplate = provOutgoingGuessed.get(0).outgoingUriTemplate;
                                prov.outgoingUsernameTemplate = provOutgoingGuessed.get(0).outgoingUsernameTemplate;
                            }
                            return STATUS.SUCESS;
                        }
                    }
                }
                }catch (AuthenticationFailedException e) {
                    // The fresh Exception only supplies the current stack frame for the log text.
                    Log.e("MailGuess","okAG AUTH FAILED "+new Exception().getStackTrace()[0].toString());
                    return STATUS.AUTH_FAILED;
                }catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MailGuess","okAG EXCEPTION "+new Exception().getStackTrace()[0].toString());
                    return STATUS.NULL;
                }
                // Reached when no incoming candidate connected, or none of the outgoing ones did;
                // a rejected login seen by any probe thread outranks a plain failure.
                if(authenticationFailed){
                    return STATUS.AUTH_FAILED;
                }
                return STATUS.NULL;
            }
            @Override
            protected void onProgressUpdate(Integer... values)
            {
                super.onProgressUpdate(values);
            }
            @Override
            protected void onPostExecute(STATUS status){
                super.onPostExecute(status);
                // Runs on the UI thread; an activity of neither handled type gets no callback,
                // except for the toast on AUTH_FAILED.
                if(status.equals(STATUS.SUCESS)){
                    if(act instanceof ActivityLoginScreen) {
                        ((ActivityLoginScreen) act).showProgress(true);
                        ((ActivityLoginScreen) act).setmProvider(prov);
                        ((ActivityLoginScreen) act).finishAutoSetup(email);
                    }
                    else if(act instanceof AccountSetupBasics){
                        ((AccountSetupBasics) act).showProgress(true);
                        ((AccountSetupBasics) act).setmProvider(prov);
                        ((AccountSetupBasics) act).finishAutoSetup(email);
                    }
                }else{
                    if(status.equals(STATUS.AUTH_FAILED)){
                        String stringMsg = act.getString(R.string.account_setup_failed_dlg_auth_message_fmt,email);
                        Toast.makeText(act,stringMsg, Toast.LENGTH_LONG).show();
                        if(act instanceof ActivityLoginScreen)
                            ((ActivityLoginScreen) act).showProgress(false);
                        else if(act instanceof AccountSetupBasics)
                            ((AccountSetupBasics) act).showProgress(false);
                    }else{
                        if(act instanceof ActivityLoginScreen) {
                            ((ActivityLoginScreen) act).showProgress(true);
                            ((ActivityLoginScreen) act).onManualSetup(email);
                        }
                        else if(act instanceof AccountSetupBasics) {
                            ((AccountSetupBasics) act).showProgress(true);
                            ((AccountSetupBasics) act).onManualSetup();
                        }
                    }
                }
            }
            @Override
            protected void onCancelled(){
                super.onCancelled();
            }
        }.execute();
    }

    /**
     * True when iListTester equals i*quantityProviders/124 (integer division) for some i from 1 to
     * 124. When quantityProviders is 124 or less, consecutive i raise that value by at most one,
     * so every index from 0 to quantityProviders matches: with 104 entries, all 104 starts pause.
     */
    boolean isTimeToPause(int iListTester, int quantityProviders){
        for(int i =1;i<=124;i++)
            if(iListTester==(i*quantityProviders/124))
                return true;
        return false;
    }

    /**
     * Written by probe threads and read by the starting loop and the wait loop, hence volatile;
     * the SSL flags end both the starting of probes and the wait.
     */
    volatile boolean bestProvSucessIncoming;
    volatile boolean bestProvSucessOutgoing;
    volatile boolean authenticationFailed;

    /**
     * Lowest table index that has logged in; checkIncoming sets it to the table size first, which
     * means none yet.
     */
    volatile int bestGuessedIndexIncoming = 0;

    /**
     * Starts one probe thread per incoming candidate in table order. Because threads start after
     * the loop index has moved past them, any success makes bestGuessedIndexIncoming smaller than
     * i and stops further starts, while a probe with a higher index that is still running may
     * still add its result. The caller only sees the list after this returns; the method then
     * waits at most about four more seconds.
     */
    private void checkIncoming(final Activity act, final String email, final boolean usingXouath2, final String password) throws AuthenticationFailedException
    {
        int size = bestGuessedIndexIncoming = getIncomingProviderSize();
        int i = 0;
        do{
            // With the 104-entry table this sleeps 550 ms before each start, about 57 s if nothing
            // ever connects.
            if(isTimeToPause(i,size)) {
                try{Thread.sleep(timePaused);}catch (Exception e){}
            }
            final int index = i;
            Thread t = new Thread() {
                @Override
                public void run()
                {
                    super.run();
                    final Provider p = getIncomingProviderAtIndex(index);
                    // A probe is skipped when an IMAP-over-SSL login already succeeded or a lower
                    // index did.
                    if(!bestProvSucessIncoming && bestGuessedIndexIncoming>index) {
                        // Progress text shows the probe's index over the table size, for example
                        // "12/104".
                        String incomingMsg = act.getString(R.string.account_setup_check_settings_check_incoming_msg) + "\n" + (index) + "/" + size;
                        showMessage(incomingMsg, act);
                        String serverUri = getIncomingStoreUri(p, email, password, usingXouath2);
                        try {
                            checkIncomingSettings(act, new StoreConfigBasic(serverUri, null, email), Globals.getOAuth2TokenProvider());
                            synchronized (provIncomingGuessed) {
                                if (!bestProvSucessIncoming) {
                                    provIncomingGuessed.add(p);
                                    // Keeps the lowest index that succeeded, so the starting loop
                                    // stops before reaching higher indexes.
                                    if(bestGuessedIndexIncoming>index)
                                        bestGuessedIndexIncoming = index;
                                    // Only an IMAP-over-SSL success ends the search outright;
                                    // other successes still allow the full wait below.
                                    if(p.incomingUriTemplate.toString().startsWith("imap+ssl+://"))
                                        bestProvSucessIncoming = true;
                                }
                            }
                        }catch (AuthenticationFailedException  e) {
                            // Recorded instead of rethrown, because an exception thrown on this
                            // thread cannot reach doInBackground.
                            authenticationFailed = true;
                            Log.e("MailGuess","okAG authentication failed "+e.getMessage()+p+" "+e.getStackTrace()[0].toString()+" at "+new Exception().getStackTrace()[0].toString());
                        } catch (MessagingException e) {
                            Log.e("MailGuess","okAG "+ e.getMessage() + " could not create store for " + p + " " + e.getStackTrace()[0].toString());
                        } catch (Exception e) {
                            Log.e("MailGuess","okAG "+ e.getClass().toString() + "  " + e.getMessage() + " store incoming NOT CONNECTED " + p + " "+e.getStackTrace()[0].toString() + "  " + new Exception().getStackTrace()[0].toString());
                        }
                    }
                }
            };
            t.start();
            i++;
        }while(i<getIncomingProviderSize() && !bestProvSucessIncoming && bestGuessedIndexIncoming>i);
        try {
            int j;
        // j runs from 1 to 4, so this waits up to four seconds for the SSL flag while earlier
        // probes finish.
        for(j = 1; !bestProvSucessIncoming && j<5; j++) {
            Thread.sleep(1000);
        }
        }catch (InterruptedException e){
            Log.e("MailGuess","okAG  Interrupted exceotion" + new Exception().getStackTrace()[0].toString());
        }
    }

    /**
     * Called from probe threads; routes text to the guessHandler of either supported activity and
     * ignores null or other activity types.
     */
    public void showMessage(String msg, Activity act){
        if(act==null) return;
        if(act instanceof AccountSetupBasics)
            ((AccountSetupBasics) act).guessHandler.showMessage(msg);
        else if(act instanceof ActivityLoginScreen)
            ((ActivityLoginScreen) act).guessHandler.showMessage(msg);
    }

    /**
     * Outgoing successes, appended under this list's lock; bestGuessedIndexOutgoing plays the same
     * role as its incoming counterpart.
     */
    ArrayList<Provider> provOutgoingGuessed = new ArrayList<Provider>();
    volatile int bestGuessedIndexOutgoing = 0;

    /**
     * Same threading scheme as checkIncoming, run over the SMTP table. A probe tests only the SSL
     * flag before connecting; the index test is applied when adding, so a later index that
     * connects after an earlier success is not recorded. Only an "smtp+ssl" template ends the
     * search.
     */
    private void checkOutgoing(final Activity act, final String email, final boolean usingXouath2, final String password) throws AuthenticationFailedException
    {
        showMessage("outgoing detection..", act);
        int size = bestGuessedIndexOutgoing = getOutgoingProviderSize();
        int i = 0;
        do
        {
            if(isTimeToPause(i,size)) {
                try {Thread.sleep(timePaused);} catch (Exception e) {}
            }
            final int index = i;
            Thread t = new Thread(){
                @Override
                public void run(){
                    super.run();
                    final Provider p = getOutgoingProviderAtIndex(index);
                    if(!bestProvSucessOutgoing){
                        String outgoingMsg = act.getString(R.string.account_setup_check_settings_check_outgoing_msg)+"\n"+(index)+"/"+size;
                        showMessage(outgoingMsg, act);
                        String serverUri = getProviderOutgoingTransportUri(p, email, password, usingXouath2);
                        try{
                            // The probe config carries only the transport URI; getInstance picks
                            // the transport from its scheme.
                            Transport transp = getInstance(act,new StoreConfigBasic(null,serverUri,email), Globals.getOAuth2TokenProvider());
                            transp.close();
                            // The transport is closed again in finally, so a failed open still
                            // releases it before the exception reaches the catch below.
                            try {
                                transp.open();
                            } finally {
                                transp.close();
                            }
                            synchronized (provOutgoingGuessed) {
                                if(!bestProvSucessOutgoing && bestGuessedIndexOutgoing>index) {
                                    provOutgoingGuessed.add(p);
                                    if(bestGuessedIndexOutgoing>index) bestGuessedIndexOutgoing = index;
                                    if (p.outgoingUriTemplate.toString().startsWith("smtp+ssl"))
                                        bestProvSucessOutgoing = true;
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            Log.e("MailGuess","okAG "+ e.getMessage() + " transport outgoing NOT CONNECTED " + p + " "+new Exception().getStackTrace()[0].toString());
                        }
                    }
                }
            };
            t.start();
            i++;
        }while(i<getOutgoingProviderSize() && !bestProvSucessOutgoing && bestGuessedIndexOutgoing>i);
        try {
            int j;
            for(j = 1; !bestProvSucessOutgoing && j<5; j++) {
                Thread.sleep(1000);
            }
        }catch (InterruptedException e){
            Log.e("MailGuess","okAG  Interrupted exceotion"+new Exception().getStackTrace()[0].toString());
        }
    }

    /**
     * These index into the tables built by the constructor and throw if a table is null;
     * doInBackground catches that and reports NULL.
     */
    public Provider getIncomingProviderAtIndex(int i){ return incomingTable.get(i); }
    public int getIncomingProviderSize(){ return incomingTable.size(); }
    public int getOutgoingProviderSize(){ return outgoingTable.size(); }
    public Provider getOutgoingProviderAtIndex(int i){ return outgoingTable.get(i);}

    public static String getProviderOutgoingTransportUri(Provider provider, String userName,  String password, boolean secureConnection)
    {
        AuthType authType = secureConnection ?  AuthType.XOAUTH2 : AuthType.PLAIN;
        String baseProvider = provider.outgoingUriTemplate.toString();
        // A scheme containing "ssl" maps to SSL_TLS_REQUIRED, one containing "tls" to
        // STARTTLS_REQUIRED, and anything else to NONE.
        ConnectionSecurity connection = baseProvider.split("://")[0].contains("ssl")?ConnectionSecurity.SSL_TLS_REQUIRED:(baseProvider.split("://")[0].contains("tls")?ConnectionSecurity.STARTTLS_REQUIRED:ConnectionSecurity.NONE);
        String username = !provider.outgoingUsernameTemplate.contains("email")?userName.split("@")[0]:userName;
        String hostname = baseProvider.split("://")[1].split(":")[0];
        int port = Integer.parseInt(baseProvider.split("://")[1].split(":")[1]);
        ServerSettings transportserver = new ServerSettings(ServerSettings.Type.SMTP, hostname, port, connection, authType,
                username, password, null);
        return Transport.createTransportUri(transportserver);
    }

    /**
     * Incoming counterpart of getProviderOutgoingTransportUri; the store type is IMAP when the
     * template starts with "imap" and POP3 otherwise. Example: "pop3+ssl+://pop.example.org:995"
     * with "$email" gives POP3 over SSL_TLS_REQUIRED on port 995, using the full address as the
     * username.
     */
    public static String getIncomingStoreUri(Provider provider, String userName,  String password, boolean secureConnection){

        AuthType authenticationType = secureConnection ?  AuthType.XOAUTH2 : AuthType.PLAIN;
        String baseProvider = provider.incomingUriTemplate.toString();
        ConnectionSecurity connection = baseProvider.split("://")[0].contains("ssl")?ConnectionSecurity.SSL_TLS_REQUIRED:(baseProvider.split("://")[0].contains("tls")?ConnectionSecurity.STARTTLS_REQUIRED:ConnectionSecurity.NONE);
        String username = !provider.incomingUsernameTemplate.contains("email")?userName.split("@")[0]:userName;
        String hostname = baseProvider.split("://")[1].split(":")[0];
        int port = Integer.parseInt(baseProvider.split("://")[1].split(":")[1]);

        ServerSettings storeServer = new ServerSettings(
        baseProvider.startsWith("imap") ? ServerSettings.Type.IMAP : ServerSettings.Type.POP3, hostname, port,
                connection, authenticationType, username, password, null);
        return RemoteStore.createStoreUri(storeServer);
    }

    /**
     * Builds the incoming candidates nested by type, host prefix, username form, then port. That
     * gives 5×2×2 = 20 entries per IMAP type and 8×2×2 = 32 per POP3 type, 104 in total, with
     * imap+ssl entries first. Index 0 is imap+ssl on "mail." plus the domain, port 993, with the
     * full address; index 1 is the same on port 143.
     */
    public static final ArrayList<Provider> getConfigurationTableIncoming(String domain){
        try {
            ArrayList<Provider> table = new ArrayList<Provider>();
            for (int i = 0; i < typesIncoming.length; i++) {
                boolean isImap = typesIncoming[i].contains("imap");
                int lengthDomain = isImap ? prefixDomainImap.length : prefixDomainPop3.length;
                for (int j = 0; j < lengthDomain; j++)
                    for (int k = 0; k < userNameMethod.length; k++) {
                        int lengthPort = isImap ? portImap.length : portPop3.length;
                        for (int z = 0; z < lengthPort; z++) {
                            String port = (isImap ? portImap[z] : portPop3[z]);
                            String pre = isImap ? prefixDomainImap[j] : prefixDomainPop3[j];
                            String type = typesIncoming[i];
                            Provider prov = new Provider();
                            prov.id = domain;
                            // A domain that is not valid in a URI makes this throw, and the whole
                            // table is then null.
                            prov.incomingUriTemplate = new URI(type + "://" + pre + domain + ":" + port);
                            prov.incomingUsernameTemplate = userNameMethod[k];
                            table.add(prov);
                        }
                    }
            }
            return table;
        }catch (Exception e){
            Log.e("MailGuess", "okAG Error build table providers "+e.getMessage()+" "+e.getStackTrace()[0].toString()+" "+new Exception().getStackTrace()[0].toString());
            return null;
        }
    }

    /**
     * Builds the outgoing candidates nested by type, port, username form, then host prefix:
     * 2×3×2×7 = 84 entries, with all seven prefixes tried on a port before the next port.
     */
    public static final ArrayList<Provider> getConfigurationTableOutgoing(String domain){
        try {
            ArrayList<Provider> table = new ArrayList<Provider>();
            for (int i = 0; i < typesOutgoing.length; i++)
                for (int z = 0; z < portSmtp.length; z++)
                    for (int k = 0; k < userNameMethod.length; k++)
                        for (int sm = 0; sm < prefixDomainSmtp.length; sm++) {
                            String pre = prefixDomainSmtp[sm];
                            String port = portSmtp[z];
                            String type = typesOutgoing[i];
                            Provider prov = new Provider();
                            prov.id = domain;
                            prov.outgoingUriTemplate = new URI(type + "://" + pre + domain + ":" + port);
                            // Both username templates are set, so the incoming one is never null
                            // on an outgoing entry.
                            prov.incomingUsernameTemplate = userNameMethod[k];
                            prov.outgoingUsernameTemplate = userNameMethod[k];
                            table.add(prov);
                        }
            return table;
        }catch (Exception e){
            Log.e("MailGuess", "okAG Error build table providers "+e.getMessage()+" "+e.getStackTrace()[0].toString()+" "+new Exception().getStackTrace()[0].toString());
            return null;
        }
    }

    /**
     * Shows both tables for a domain in one dialog, numbered from 0; a table that failed to build
     * makes this throw.
     */
    public static void testShowAllProviders(AccountSetupBasics act, String domain){
        if(act!=null) {
            ArrayList<Provider> auxTableIn = getConfigurationTableIncoming(domain);
            String str3 = "Total incoming: " + auxTableIn.size();
            for (int i = 0; i < auxTableIn.size(); i++) {
                str3 += "\n=====Nr " + (i) + "=====" + auxTableIn.get(i).toStringIncoming();
            }
            ArrayList<Provider> auxTableOut = getConfigurationTableOutgoing(domain);
            String str4 = "Total outgoing: " + auxTableOut.size();
            for (int i = 0; i < auxTableOut.size(); i++) {
                str4 += "\n=====Nr " + (i) + "=====" + auxTableOut.get(i).toStringOutgoing();
            }
            Dialogs.show(act, str3 + str4);
        }
    }

    /**
     * Returns false without connecting when the host cannot be resolved; otherwise it tries a
     * plain TCP connect to host and port with the given timeout, up to once per resolved address,
     * and returns true at the first one that completes.
     */
    private static boolean connectToAddressImap(String host, int port, int timeout) {
        InetAddress[] addresses = null;
        try {
            addresses = InetAddress.getAllByName(host);
        }catch (Exception e){
            return false;
        }

        for (InetAddress address : addresses) {

            try {
                InetSocketAddress socketAddress = new InetSocketAddress(host,port);
                Socket socket = new Socket();
                socket.connect(socketAddress, timeout);
                socket.close();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * A single TCP connect attempt with the given timeout, with no separate resolve step; any
     * failure gives false.
     */
    public boolean connectToAddressPop3(String host, int port, int timeout) {
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(host,port);
            Socket socket = new Socket();
            socket.connect(socketAddress, timeout);
            socket.close();
            return true;
        } catch (Exception le) {
        }
        return false;
    }

    /**
     * Same steps as connectToAddressImap: resolve first, then one connect attempt per resolved
     * address.
     */
    private static boolean connectToAddressSmtp(String host, int port, int timeout) {
        InetAddress[] addresses = null;
        try {
            addresses = InetAddress.getAllByName(host);
        }catch (Exception e){
            return false;
        }

        for (InetAddress address : addresses) {
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(host,port);
                Socket socket = new Socket();
                socket.connect(socketAddress, timeout);
                socket.close();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Logs in without keeping a store, picking the store type from the URI prefix. Failures
     * surface as exceptions, which the incoming probe thread sorts into auth failures,
     * MessagingException and other errors.
     */
    public void checkIncomingSettings(Context c, StoreConfig config, OAuth2TokenProvider oauthTokenProvider) throws MessagingException
    {
        String uri = config.getStoreUri();
        //currently we don't have LocalStore. So don't allow this case.
        if ( uri.startsWith("local") )
        {
            // A "local" URI is refused with an unchecked exception, which the probe thread's final
            // catch logs as not connected.
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }

        else if (uri.startsWith("imap")) new ImapStore(config, new DefaultTrustedSocketFactory(c), (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE),oauthTokenProvider).checkImapConnection();
        else if (uri.startsWith("pop3")) new Pop3Store(config, new DefaultTrustedSocketFactory(c)).checkSettings();
        else if (uri.startsWith("webdav")) new WebDavStore(config, new WebDavHttpClient.WebDavHttpClientFactory()).checkSettings();

        else
            throw new MessagingException("Unable to locate an applicable Store for " + uri);

    }

    /**
     * Same prefix dispatch as checkIncomingSettings, but it returns the unopened store instead of
     * checking it.
     */
    public static Store getStore(Context c, StoreConfig config, OAuth2TokenProvider oauthTokenProvider) throws MessagingException
    {
        Store remoteStore = null;
        String uri = config.getStoreUri();

        //currently we don't have LocalStore. So don't allow this case.
        if ( uri.startsWith("local") )
        {
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }

        else if (uri.startsWith("imap")) remoteStore = new ImapStore(config, new DefaultTrustedSocketFactory(c), (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE),oauthTokenProvider);
        else if (uri.startsWith("pop3")) remoteStore = new Pop3Store(config, new DefaultTrustedSocketFactory(c));
        else if (uri.startsWith("webdav")) remoteStore = new WebDavStore(config, new WebDavHttpClient.WebDavHttpClientFactory());

        // An unmatched prefix leaves remoteStore null, and that becomes a MessagingException.
        if (remoteStore != null) return remoteStore;
        else throw new MessagingException("Unable to locate an applicable Store for " + uri);
    }

    /**
     * Picks the transport from the transport URI prefix: "smtp" gives SMTP and "webdav" gives
     * WebDAV; any other prefix throws MessagingException, and a null URI throws before any check.
     */
    public static Transport getInstance(Context ctx, StoreConfig storeConfig, OAuth2TokenProvider oauthTokenProvider)
            throws MessagingException
    {
        String uri = storeConfig.getTransportUri();

        if (uri.startsWith("smtp")) return new SmtpTransport(storeConfig, new DefaultTrustedSocketFactory(ctx), oauthTokenProvider);
        else if (uri.startsWith("webdav")) return new WebDavTransport(storeConfig);

        else throw new MessagingException("Unable to locate an applicable Transport for " + uri);
    }

}
