/*
 * Guesses the mail server settings for an email address by trying candidate servers built from the
 * address's domain, using the user's password. The constructor builds an incoming table of IMAP
 * and POP3 candidates and an outgoing table of SMTP candidates. guess runs an AsyncTask whose
 * background step probes the incoming table first and then the outgoing table, starting one thread
 * per launched candidate; candidates that connect are collected into shared lists that are guarded
 * by their own locks. Each list is sorted with providerGuessedComparator, and the first incoming
 * and first outgoing entries are merged into one Provider that is handed to the calling activity.
 * Static helpers turn a Provider template into store and transport URIs and write them into an
 * Account.
 */
package mitalia.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mitalia.k9.Account;
import com.mitalia.k9.Globals;
import com.mitalia.k9.R;
import com.mitalia.k9.activity.setup.AccountSetupBasics;
import com.mitalia.k9.helper.UrlEncodingHelper;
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

import mitalia.AccountUtils;
import mitalia.Dialogs;
import mitalia.activity.ActivityLoginScreen;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GuessProvider2 {

    public static final boolean IS_TESTING_GUESS_PROVIDER = true;
    public static final int SOCKET_CONNECT_TIMEOUT = 3000;


    /**
     * Any type other than "imap" is built with the POP3 prefixes and ports, because the table
     * builder only tests equals("imap").
     */
    private static final String[] typesIncoming = {"imap","pop3"};
    private static final String[] typesOutgoing = {"smtp"};
    // Only encrypted connections: each candidate is tried with the user's password.
    private static final String[] sockets = {"ssl","tls"};
    /**
     * Each prefix is put in front of the domain, and the empty entry tries the bare domain itself;
     * for example "imap." with example.com gives imap.example.com.
     */
    private static final String[] prefixDomainImap = {"mail.", "imap.","", "imap-mail.", "imap.mail."};
    private static final String[] prefixDomainSmtp = {"mail.", "smtp.", "", "smtp-mail.", "smtp.mail.", "smtp.pop3.", "smtp.pop."};
    private static final String[] prefixDomainPop3 = {"mail.","pop3.","pop.","", "pop-mail.","pop.mail.","pop3-mail.","pop3.mail."};
    /**
     * Ports are kept as strings because they are concatenated into the URI template and later read
     * back out with Integer.parseInt.
     */
    private static final String[] portPop3 = {"995", "110"};
    private static final String[] portImap = {"993", "143"};
    private static final String[] portSmtp = {"587", "465", "25"};
    /**
     * These are username placeholders. The URI builders only check contains("email"), so any other
     * template resolves to the part of the address before the "@". changeProviderIncomingSetting
     * substitutes $email, $user and $domain literally.
     */
    private static final String[] userNameMethod = {"$email","$user"};


    //all possibilities of providers
    ArrayList<AccountSetupBasics.Provider> incomingTable;
    /**
     * Both tables are null when building a URI threw, since the table builders catch the exception
     * and return null.
     */
    ArrayList<AccountSetupBasics.Provider> outgoingTable;


    /**
     * These are the outcomes of the background task: a wrong password, a complete
     * incoming-plus-outgoing match, or no usable match.
     */
    public enum STATUS{
        AUTH_FAILED,SUCESS,NULL
    }


    /**
     * The address must contain "@"; otherwise split("@")[1] throws ArrayIndexOutOfBoundsException.
     * Only the text after the first "@" is used as the domain.
     */
    public GuessProvider2(String mail) {
        super();
        incomingTable = getConfigurationTableIncoming(mail.split("@")[1]);
        outgoingTable = getConfigurationTableOutgoing(mail.split("@")[1]);
    }


    /**
     * This sorts the found candidates so that index 0 is the preferred one, and a negative result
     * puts k1 first. It reads the incoming template, or the outgoing template when the incoming
     * one is null, and takes the scheme before "://". For example,
     * "imap+ssl+://mail.example.com:993" is IMAP and secure. IMAP sorts before any other protocol,
     * and ssl sorts before tls. Among non-IMAP candidates without ssl the higher port wins: 587
     * against 25 gives prt1 > prt2, falls through to -1, and 587 comes first.
     */
    public final Comparator<AccountSetupBasics.Provider> providerGuessedComparator = new Comparator<AccountSetupBasics.Provider>() {
        @Override
        public int compare(AccountSetupBasics.Provider k1, AccountSetupBasics.Provider k2) {

            String in1 = "" ;
            String in2 = "" ;

            if (k1.incomingUriTemplate!=null) {
                in1 = k1.incomingUriTemplate.toString();
            }else{
                in1 = k1.outgoingUriTemplate.toString();
            }

            if (k2.incomingUriTemplate!=null) {
                in2 = k2.incomingUriTemplate.toString();
            }else{
                in2 = k2.outgoingUriTemplate.toString();
            }

            // protocol and ssl of each side
            boolean imap1 = in1.startsWith("imap");
            boolean secure1 = in1.split("://")[0].contains("ssl");
            boolean imap2 = in2.startsWith("imap");
            boolean secure2 = in2.split("://")[0].contains("ssl");

            if (imap1==imap2 && secure1 && secure2) return 0; // same protocol, both secure

            if (imap1==false&&imap2==false ){

                if (!secure1)
                {
                    if (secure2) {return 1;} // 2 secure and winner

                    int prt1,prt2;
                    try {
                        // For "smtp+tls+://mail.example.com:587" this takes "mail.example.com:587"
                        // and then "587". If the text is unparsable, the pair is treated as equal
                        // rather than failing the sort.
                        prt1 = Integer.parseInt(in1.split("://")[1].split(":")[1]);
                        prt2 = Integer.parseInt(in2.split("://")[1].split(":")[1]);
                    } catch (Exception e) {
                        return 0;
                    }
                    if (prt1 < prt2) {
                        return 1;
                    } else if (prt1 == prt2) {
                        return 0;
                    }
                }

            }else if(imap1==true&&imap2==true) {

                if (!secure1)
                {
                    if (secure2) return 1; // 2 secure and winner

                    return 0;
                }


            }else{
                // one imap and one other protocol
                if (!imap1) { return 1; } // 2 imap winner
            }

            return -1; // 1 winner
        }
    };




    /**
     * Probe threads append to this list, so it is only touched under its own monitor.
     * bestGuessedIndexIncoming holds the lowest table index that has succeeded so far; it starts
     * at the table size and is shared with the probe threads, hence volatile.
     */
    ArrayList<AccountSetupBasics.Provider> provIncomingGuessed = new ArrayList<>();
    /**
     * The delay is in milliseconds and is inserted before launching most candidates, so the
     * threads are started gradually instead of all at once.
     */
    long timePaused = 250;
    volatile int bestGuessedIndexIncoming = 0;
    /**
     * This is set once an imap+ssl candidate connects, which stops both the launching of new
     * probes and the acceptance of later results.
     */
    volatile boolean bestProvSucessIncoming;
    /**
     * This records that at least one server rejected the credentials. Together with an empty
     * result list, it turns the outcome into AUTH_FAILED instead of NULL.
     */
    volatile boolean authenticationFailed;

    ArrayList<AccountSetupBasics.Provider> provOutgoingGuessed = new ArrayList<>();
    volatile int bestGuessedIndexOutgoing = 0;
    volatile boolean bestProvSucessOutgoing;


    // true at every percent step of the table size
    boolean isTimeToPause(int index, int size) {

        // The method returns true when index equals floor(size*pause/100) for some pause from 1 to
        // 100. For size 104, pause 1 gives 1, so index 0 never pauses, and 25 is skipped because
        // pause 24 gives 24 and pause 25 gives 26. For size 84, pause 1 gives 0, so index 0
        // pauses.
        for (int pause = 1; pause<=100; pause++){
            if (index==(size*pause)/100)
                return true;
        }
        return false;
    }

    /**
     * Results arrive through the AsyncTask callbacks on the activity, and only ActivityLoginScreen
     * and AccountSetupBasics are acted on. The instance's shared result lists and flags are never
     * reset, so each GuessProvider2 supports a single guess run.
     */
    public void guess(final Activity act, final String email, final boolean usingXouath2, final String pass ){

        AsyncTask<Void,Integer,STATUS> task_guess  = new AsyncTask<Void, Integer, STATUS>() {

            // This is the chosen incoming winner. It is filled on the background thread and read
            // in onPostExecute and in the dialog's click handler.
            public AccountSetupBasics.Provider prov;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (act instanceof ActivityLoginScreen) {
                    ((ActivityLoginScreen) act).showProgress(true,act.getString(R.string.account_setup_check_settings_check_incoming_msg));
                } else if (act instanceof AccountSetupBasics) {
                    ((AccountSetupBasics) act).showProgress(true,act.getString(R.string.account_setup_check_settings_check_incoming_msg));
                }
            }

            @Override
            protected STATUS doInBackground(Void... voids) {

                try {
                    checkIncoming(act,email,usingXouath2, pass);
                    // checkIncoming returns after its wait even when probe threads are still
                    // running, so the list may be empty here or may grow afterwards.
                    if(provIncomingGuessed.size()>0)
                    {
                        // Probes still running may add to the list: it is sorted and read under its lock.
                        synchronized (provIncomingGuessed) {
                            Collections.sort(provIncomingGuessed, providerGuessedComparator);
                            prov = provIncomingGuessed.get(0);
                        }
                        // The outgoing probe only starts after an incoming winner exists. An
                        // outgoing match alone is never reported.
                        if (prov!=null){
                            checkOutgoing(act,email,usingXouath2, pass);
                            if(provOutgoingGuessed.size()>0) {
                                synchronized (provOutgoingGuessed) {
                                    Collections.sort(provOutgoingGuessed, providerGuessedComparator);
                                    // Only the outgoing URI and username template are copied, so
                                    // prov keeps its incoming settings and becomes the combined
                                    // result. prov is also the entry from incomingTable, so the
                                    // table entry itself is changed.
                                    prov.outgoingUriTemplate = provOutgoingGuessed.get(0).outgoingUriTemplate;
                                    prov.outgoingUsernameTemplate = provOutgoingGuessed.get(0).outgoingUsernameTemplate;
                                }
                                return STATUS.SUCESS;
                            }
                        }
                    }
                } catch (AuthenticationFailedException e) {
                    // This is only reachable from checkIncoming's final check, when servers
                    // answered but none accepted the login.
                    e.printStackTrace();
                    Log.e("ProviderProbe", "okPP AUTH FAILED " + new Exception().getStackTrace()[0].toString());
                    return STATUS.AUTH_FAILED;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ProviderProbe", "okPP EXCEPTION " + new Exception().getStackTrace()[0].toString());
                    return STATUS.NULL;
                }

                // This covers no incoming match, or an incoming match without any outgoing match.
                return STATUS.NULL;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

            }


            @Override
            protected void onPostExecute(STATUS status) {
                super.onPostExecute(status);

                // On success the user confirms the combined settings in a dialog before the
                // activity receives the provider and finishes automatic setup.
                if (status.equals(STATUS.SUCESS)) {

                    Dialogs.show(act, prov.toString(), "NEXT", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (act instanceof ActivityLoginScreen) {
                                ((ActivityLoginScreen) act).showProgress(true);
                                ((ActivityLoginScreen) act).setmProvider(prov);
                                ((ActivityLoginScreen) act).finishAutoSetup(email);

                            } else if (act instanceof AccountSetupBasics) {
                                ((AccountSetupBasics) act).showProgress(true);
                                ((AccountSetupBasics) act).setmProvider(prov);
                                ((AccountSetupBasics) act).finishAutoSetup(email);

                            }
                        }
                    });

                }else{
                    if (status.equals(STATUS.AUTH_FAILED)) {

                        String text = act.getString(R.string.account_setup_failed_dlg_auth_message_fmt);
                        // The placeholder is removed from the localized message, so the toast
                        // shows it without the server detail.
                        text= text.replace("( %s)", "");
                        Toast.makeText(act, text, Toast.LENGTH_SHORT).show();

                        if (act instanceof ActivityLoginScreen) {
                            ((ActivityLoginScreen) act).showProgress(false);
                        } else if (act instanceof AccountSetupBasics) {
                            ((AccountSetupBasics) act).showProgress(false);
                        }


                    } else {

                        // For no match the user is sent to manual entry of the settings. Only
                        // ActivityLoginScreen is given the email address.
                        if (act instanceof ActivityLoginScreen) {
                            ((ActivityLoginScreen) act).showProgress(true);
                            ((ActivityLoginScreen) act).onManualSetup(email);
                        } else if (act instanceof AccountSetupBasics) {
                            ((AccountSetupBasics) act).showProgress(true);
                            ((AccountSetupBasics) act).onManualSetup();
                        }
                    }
                }
            }


            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        };



        task_guess.execute();
    }





    /**
     * Each candidate is probed on its own thread. The loop stops launching as soon as an imap+ssl
     * candidate succeeds, or once the next index is not lower than the best index found so far,
     * because a later table entry can no longer improve the result. The method then waits up to
     * about four seconds for an imap+ssl success before returning. Threads still in flight keep
     * running and may add to provIncomingGuessed after it returns.
     */
    private void checkIncoming(final Activity act,  final String email, final boolean usingXouath2, final String pass) throws AuthenticationFailedException {



        // Starting the best index at the table size means any success is lower, so the first
        // success always wins the comparison.
        int size = bestGuessedIndexIncoming = getIncomingProviderSize();

        int index= 0;
        do {



            if (isTimeToPause(index,size)) {
            try {
                Thread.sleep(timePaused);
            }catch (Exception exc){}
            }

            // The loop variable changes after the thread starts, so each thread gets a final copy
            // of its own index.
            final int i = index;
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();


                    AccountSetupBasics.Provider p = getIncomingProviderAtIndex(i);

                    // These checks are repeated inside the thread because another probe may have
                    // finished while this thread was waiting to start, which makes this candidate
                    // unnecessary.
                    if (bestProvSucessIncoming == false) {
                        if (bestGuessedIndexIncoming > i) {


                            String uri = getIncomingStoreUri(p, email, pass, usingXouath2);

                            try {

                                // This opens a real connection and login attempt through the store
                                // for the URI's scheme. Any exception counts as a failed candidate
                                // and is only logged.
                                checkIncomingSettings(act, new StoreConfigBasic(uri, null, email), Globals.getOAuth2TokenProvider());

                                synchronized (provIncomingGuessed) {
                                    // The flag is checked again under the lock so that no result
                                    // is added after another thread has already marked an imap+ssl
                                    // success.
                                    if (bestProvSucessIncoming == false) {

                                        provIncomingGuessed.add(p);
                                        String aux = "";

                                        // Best is lowered only for a lower index. Any success is
                                        // still kept in the list for sorting, even when it does
                                        // not lower the index.
                                        if (bestGuessedIndexIncoming > i) {
                                            bestGuessedIndexIncoming = i;
                                        }




                                        for (AccountSetupBasics.Provider prov : provIncomingGuessed) {
                                            aux += "\n" + prov.toStringIncoming();
                                        }
                                        showMessage("incoming detected: " + aux, act);

                                        // The "+://" check means only SSL IMAP ends the search
                                        // early. A tls or POP3 success lets the remaining
                                        // lower-index probes continue.
                                        if (p.incomingUriTemplate.toString().startsWith("imap+ssl+://")) {
                                            bestProvSucessIncoming = true;
                                        }



                                    }
                                }
                            } catch (AuthenticationFailedException afe) {
                                // This is written without the lock; a single true write from any
                                // probe thread is enough for the final check.
                                authenticationFailed = true;
                                Log.e("ProviderProbe", "okPP authentication failed for " + p);
                            } catch (MessagingException me) {
                                Log.e("ProviderProbe", "okPP " + me.getMessage() + " could not create store for " + p + " " + me.getStackTrace()[0].toString());
                            } catch (Exception e) {
                                Log.e("ProviderProbe", "okPP " + e.getClass().toString()+"  "+ e.getMessage() + " store incoming NOT CONNECTED " + p + " " + e.getStackTrace()[0].toString() + "  " + new Exception().getStackTrace()[0].toString());
                            }

                        }
                    }
                }
            };
            t.start();



        } while (++index < getIncomingProviderSize() && bestProvSucessIncoming == false && bestGuessedIndexIncoming > index);

        try {

            int count = 1;
            // count runs from 1 to 4, giving at most four one-second sleeps. The wait ends sooner
            // if an imap+ssl success arrives.
            while (bestProvSucessIncoming == false && count < 5) {
                Thread.sleep(1000);
                count++;
            }
        } catch (InterruptedException e) {
            Log.e("ProviderProbe", "okPP  Interrupted exceotion" + new Exception().getStackTrace()[0].toString());
        }
        // A server that answered but refused every login means a wrong password, not a missing server.
        if (authenticationFailed && provIncomingGuessed.isEmpty()) {
            throw new AuthenticationFailedException("Authentication failed for " + email);
        }

    }

    public void showMessage(String msg,Activity act)
    {
        // With no activity, or an activity of another type, the message is dropped.
        if (act==null){return;}

        if (act instanceof AccountSetupBasics)
        {((AccountSetupBasics)act).guessHandler.showMessage(msg);}

        else if (act instanceof ActivityLoginScreen)
        {((ActivityLoginScreen)act).guessHandler.showMessage(msg);}


    }
    /**
     * This follows the same launch-and-wait scheme as checkIncoming, but over outgoingTable.
     * Unlike the incoming side, a thread does not skip its probe when a lower index has already
     * succeeded; that filter is only applied under the lock before the result is recorded. Login
     * rejections are not tracked here, so a wrong password on the outgoing side ends as NULL.
     */
    private void checkOutgoing(final Activity act,  final String email, final boolean usingXouath2, final String pass) throws AuthenticationFailedException {



        showMessage("outgoing detection..",act);
        int size = bestGuessedIndexOutgoing = getOutgoingProviderSize();
        int index =0;
        do {

            if (isTimeToPause(index,size)) {
                try {
                    Thread.sleep(timePaused);
                }catch (Exception exc){}
            }

            final int i = index;
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();



                    AccountSetupBasics.Provider p = getOutgoingProviderAtIndex(i);



                    if (bestProvSucessOutgoing == false) {

                        String uri = getProviderOutgoingTransportUri(p, email, pass, usingXouath2);


                        try {
                            // The config carries only the transport URI, so getInstance picks the
                            // transport from the URI's scheme.
                            Transport t = getInstance(act, new StoreConfigBasic(null, uri, email), Globals.getOAuth2TokenProvider());


                            t.close();

                            // open is the step that contacts the server. The finally block closes
                            // the transport even when open throws, and that exception then falls
                            // to the catch below, marking the candidate as failed.
                            try {
                                t.open();
                            } finally {
                                t.close();

                            }


                            synchronized (provOutgoingGuessed) {
                                if (bestProvSucessOutgoing == false) {

                                    // Unlike checkIncoming, only a success at a lower index than
                                    // the current best is added to the list.
                                    if (bestGuessedIndexOutgoing > i) {

                                        provOutgoingGuessed.add(p);

                                        String aux = "";
                                        if (bestGuessedIndexOutgoing > i) {
                                            bestGuessedIndexOutgoing = i;
                                        }

                                        for (AccountSetupBasics.Provider prov : provOutgoingGuessed) {
                                            aux = aux + "\n" + prov.toStringOutgoing();
                                        }

                                        showMessage("outgoing detected: " + aux,act);

                                        // Only an SSL SMTP success ends the outgoing search early.
                                        if (p.outgoingUriTemplate.toString().startsWith("smtp+ssl")) {
                                            bestProvSucessOutgoing = true;
                                        }
                                    }


                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("ProviderProbe", "okPP " + e.getMessage() + " transport outgoing NOT CONNECTED " + p + " " + new Exception().getStackTrace()[0].toString());
                        }

                    }
                }
            };
            t.start();


        }while (++index<getOutgoingProviderSize() && bestProvSucessOutgoing==false && bestGuessedIndexOutgoing > index);

        try {

            int count = 1;
            while (  bestProvSucessOutgoing==false && count < 5) {
                Thread.sleep(1000);
                count++;
            }
        } catch (InterruptedException e) {
            Log.e("ProviderProbe", "okPP  Interrupted exceotion"+ new Exception().getStackTrace()[0].toString());
        }


    }


    /**
     * This combines entry 0 of each table, for example imap+ssl+://mail.example.com:993 with
     * $email, and smtp+ssl+://mail.example.com:587 with $email. It writes the outgoing fields into
     * the incomingTable entry itself and returns that entry. The constructor must have built both
     * tables.
     */
    public AccountSetupBasics.Provider getDefaultProviderFromTables() {
        AccountSetupBasics.Provider providerIncoming = getIncomingProviderAtIndex(0);
        AccountSetupBasics.Provider providerOutgoing = getOutgoingProviderAtIndex(0);
        providerIncoming.outgoingUriTemplate = providerOutgoing.outgoingUriTemplate;
        providerIncoming.outgoingUsernameTemplate = providerOutgoing.outgoingUsernameTemplate;

        return providerIncoming;
    }


    public  AccountSetupBasics.Provider getIncomingProviderAtIndex(int i){
        return incomingTable.get(i);
    }

    public int getIncomingProviderSize() {
        return incomingTable.size();
    }


    public int getOutgoingProviderSize() {
        return outgoingTable.size();
    }




    public AccountSetupBasics.Provider getOutgoingProviderAtIndex(int i){
        return outgoingTable.get(i);
    }

    public static String getProviderOutgoingTransportUri(AccountSetupBasics.Provider prov , String email, String pass, boolean usingXouath2){


        AuthType authentication = usingXouath2 ? AuthType.XOAUTH2 : AuthType.PLAIN;
        String uri = prov.outgoingUriTemplate.toString();
        String conection = uri.split("://")[0];
        ConnectionSecurity conectionSec = conection.contains("ssl") ? ConnectionSecurity.SSL_TLS_REQUIRED : conection.contains("tls") ? ConnectionSecurity.STARTTLS_REQUIRED : ConnectionSecurity.NONE ;

        String user = prov.outgoingUsernameTemplate.contains("email") ? email: email.split("@")[0];


        String urlHost = uri.split("://")[1];
        String host = urlHost.split(":")[0];
        int port = Integer.parseInt(urlHost.split(":")[1]);


        ServerSettings outgoingServer = new ServerSettings(ServerSettings.Type.SMTP, host, port, conectionSec, authentication, user, pass, null);
        return  Transport.createTransportUri(outgoingServer);
    }

    /**
     * This works like the outgoing builder, but the URI prefix picks the store type: anything
     * starting "imap" is IMAP, and every other prefix is treated as POP3.
     */
    public static String getIncomingStoreUri(AccountSetupBasics.Provider prov , String email, String pass, boolean usingXouath2){


        AuthType authentication = usingXouath2 ? AuthType.XOAUTH2 : AuthType.PLAIN;
        String uri = prov.incomingUriTemplate.toString();
        String conection = uri.split("://")[0];
        ConnectionSecurity conectionSec = conection.contains("ssl") ? ConnectionSecurity.SSL_TLS_REQUIRED : conection.contains("tls") ? ConnectionSecurity.STARTTLS_REQUIRED : ConnectionSecurity.NONE ;

        String user = prov.incomingUsernameTemplate.contains("email") ? email: email.split("@")[0];


        String urlHost = uri.split("://")[1];
        String host = urlHost.split(":")[0];
        int port = Integer.parseInt(urlHost.split(":")[1]);


        ServerSettings.Type protocole = uri.startsWith("imap") ? ServerSettings.Type.IMAP : ServerSettings.Type.POP3 ;


        ServerSettings incomingServer = new ServerSettings(protocole, host, port, conectionSec, authentication, user, pass, null);
        return  RemoteStore.createStoreUri(incomingServer);
    }

    /**
     * The user name and password are URL-encoded before they go into the URI's user info, and the
     * domain is substituted as is. The template's scheme, host and port are kept, and path, query
     * and fragment are dropped. With XOAUTH2, the auth type is put in front of the user info as a
     * further colon-separated field. Any exception is logged and leaves the account's store URI
     * unchanged.
     */
    public static void changeProviderIncomingSetting(AccountSetupBasics.Provider mProvider, Account account, String pass, boolean usingXouath2) {

        String email = account.getEmail();

        try {
            String[] emailparts = AccountUtils.splitEmail(email);
            String user = emailparts[0];
            String domain = emailparts[1];


            String usr = UrlEncodingHelper.encodeUtf8(user);
            pass = UrlEncodingHelper.encodeUtf8(pass);
            String storeUsername = mProvider.incomingUsernameTemplate;
            // These are regex replacements, so the "$" in each placeholder is escaped. Each
            // placeholder is replaced wherever it occurs in the template.
            storeUsername = storeUsername.replaceAll("\\$email", UrlEncodingHelper.encodeUtf8(email));
            storeUsername = storeUsername.replaceAll("\\$user", usr);
            storeUsername = storeUsername.replaceAll("\\$domain", domain);


            URI oldUri = mProvider.incomingUriTemplate;


            String newUserInfo = storeUsername + ":" + pass;

            if (usingXouath2) {
                newUserInfo = AuthType.XOAUTH2 + ":" + newUserInfo;
            }

            URI newUri = new URI(oldUri.getScheme(), newUserInfo, oldUri.getHost(), oldUri.getPort(), null, null, null);
            String store = newUri.toString();
            account.setStoreUri(store);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ProviderProbe", "okPP  " + e.getMessage() + "  " + e.getStackTrace()[0].toString() + " " + new Exception().getStackTrace()[0].toString());
        }

    }


    /**
     * This builds the same URI as getProviderOutgoingTransportUri and stores it on the account.
     * Parse errors from the template are not caught here and reach the caller.
     */
    public static void changeProviderOutgoingSetting(AccountSetupBasics.Provider mProvider, Account account, String pass, boolean usingXouath2) {

        String email = account.getEmail();

        AuthType authentication = usingXouath2 ? AuthType.XOAUTH2 : AuthType.PLAIN;
        String uri = mProvider.outgoingUriTemplate.toString();
        String conection = uri.split("://")[0];
        ConnectionSecurity conectionSec = conection.contains("ssl") ? ConnectionSecurity.SSL_TLS_REQUIRED : conection.contains("tls") ? ConnectionSecurity.STARTTLS_REQUIRED : ConnectionSecurity.NONE ;
        String user = mProvider.outgoingUsernameTemplate.contains("email") ? email: email.split("@")[0];


        String urlHost = uri.split("://")[1];
        String host = urlHost.split(":")[0];
        int port = Integer.parseInt(urlHost.split(":")[1]);
        ServerSettings outgoingServer = new ServerSettings(ServerSettings.Type.SMTP, host, port, conectionSec, authentication, user, pass, null);
        String transport = Transport.createTransportUri(outgoingServer);


        account.setTransportUri(transport);
    }





    /**
     * The nesting sets the table order, and the sockets loop is innermost. Each IMAP prefix yields
     * 2 user forms × 2 ports × 2 sockets = 8 entries, giving 5 × 8 = 40 IMAP entries, followed by
     * 8 × 8 = 64 POP3 entries, 104 in all. Entry 0 is imap+ssl+://mail.<domain>:993 with $email,
     * and entry 1 is the same with tls. A URISyntaxException, for example from a malformed domain,
     * makes the method return null.
     */
    public static final ArrayList<AccountSetupBasics.Provider> getConfigurationTableIncoming(String domain){



        try {
            ArrayList<AccountSetupBasics.Provider> table = new ArrayList<>();

            for (int i=0; i<typesIncoming.length; i++)
                for (int k = 0; k < (typesIncoming[i].equals("imap") ? prefixDomainImap.length : prefixDomainPop3.length); k++)
                    for (int u = 0; u < userNameMethod.length; u++)
                        for (int p = 0; p < (typesIncoming[i].equals("imap") ? portImap.length : portPop3.length); p++)
                            for (int s = 0; s < sockets.length; s++) {
                                AccountSetupBasics.Provider e = new AccountSetupBasics.Provider();
                                e.id = domain;
                                String sock = sockets[s];
                                // sock is never null here, so every scheme takes the form
                                // "type+sock+", for example "pop3+tls+".
                                e.incomingUriTemplate = new URI(typesIncoming[i]+(sock!= null?("+"+sock+"+"):"")+"://"+(typesIncoming[i].equals("imap") ?prefixDomainImap[k]:prefixDomainPop3[k])+domain+":"+(typesIncoming[i].equals("imap") ?portImap[p]:portPop3[p]));
                                e.incomingUsernameTemplate = userNameMethod[u];
                                table.add(e);
                            }



        return table;



        }catch (Exception e){
            Log.e("ProviderProbe", "okPP Error build table providers "+e.getMessage()+" "+e.getStackTrace()[0].toString()+ " " + new Exception().getStackTrace()[0].toString());
        }

        return null;
    }

    /**
     * The prefix loop is innermost, so the table holds 2 × 3 × 2 × 7 = 84 entries, starting with
     * all prefixes for $email, port 587 and ssl. As with the incoming table, the method returns
     * null when a URI cannot be built.
     */
    public static final ArrayList<AccountSetupBasics.Provider> getConfigurationTableOutgoing(String domain){


        try {
             ArrayList<AccountSetupBasics.Provider> table = new ArrayList<>();


        for(int u=0;u<userNameMethod.length;u++)
            for(int p=0;p<portSmtp.length;p++)
                for(int s=0;s< sockets.length;s++)
                    for(int k=0;k<prefixDomainSmtp.length;k++) {
                        AccountSetupBasics.Provider e = new AccountSetupBasics.Provider();
                        e.id = domain;
                        String sock = sockets[s];
                        e.outgoingUriTemplate = new URI(typesOutgoing[0]+(sock!= null?("+"+sock+"+"):"")+"://" + prefixDomainSmtp[k] + domain + ":" + portSmtp[p]);
                        // The incoming username template is also set, so the entry carries a
                        // username in both fields.
                        e.incomingUsernameTemplate = userNameMethod[u];
                        e.outgoingUsernameTemplate = userNameMethod[u];
                        table.add(e);
                    }

        return table;


        }catch (Exception e){
            Log.e("ProviderProbe", "okPP Error build table providers "+e.getMessage()+" "+e.getStackTrace()[0].toString()+ " " + new Exception().getStackTrace()[0].toString());
        }

        return null;
    }





    /**
     * This builds one text listing every generated candidate of both tables for the given domain
     * and shows it in a dialog. It assumes both builders succeed, since a null table would throw
     * at size().
     */
    public static void testShowAllProviders(AccountSetupBasics act, String domain) {
        if (act!=null) {
            String msg = "";
            ArrayList<AccountSetupBasics.Provider> inc = getConfigurationTableIncoming(domain);
            msg = "Total incoming: " + inc.size();
            for (int i = 0; i < inc.size(); i++) {
                msg += "\n=====Nr " + i + "=====" + inc.get(i).toStringIncoming();
            }


            ArrayList<AccountSetupBasics.Provider> out = getConfigurationTableOutgoing(domain);
            msg += "Total outgoing: " + out.size();
            for (int i = 0; i < out.size(); i++) {
                msg += "\n=====Nr " + i + "=====" + out.get(i).toStringOutgoing();
            }

            Dialogs.show(act, msg);

        }
    }

    /**
     * This resolves the host and, once per resolved address, tries a TCP connect to host and port
     * within timeout milliseconds. It returns true on the first connect that completes. A failed
     * lookup, or every attempt failing, returns false.
     */
    private static boolean connectToAddressImap(String host, int port, int timeout)
    {

        try {

            InetAddress[] list =  InetAddress.getAllByName(host);

            // one connection attempt per resolved address
            for (InetAddress a: list){
                try {
                    InetSocketAddress sockaddr = new InetSocketAddress(host, port);
                    Socket sock = new Socket();
                    sock.connect(sockaddr, timeout);
                    sock.close();
                    return true;
                }catch (Exception exe){
                    continue;
                }
            }

            return false;

        } catch (Exception e) {
            return false;
        }
    }



    /**
     * This makes a single TCP connect attempt within timeout milliseconds and returns whether it
     * completed. Any exception yields false.
     */
    public  boolean connectToAddressPop3( String host, int port, int timeout)
    {

        try {

        InetSocketAddress sockaddr = new InetSocketAddress(host, port);
        Socket sock = new Socket();
        sock.connect(sockaddr, timeout);
        sock.close();
        return true;
        } catch (Exception e) {
            return false;}
    }
    
    
    /**
     * This is the same resolve-then-connect check as connectToAddressImap.
     */
    private static boolean connectToAddressSmtp( String host, int port, int timeout)
    {

        try {

            InetAddress[] list =  InetAddress.getAllByName(host);

            // one connection attempt per resolved address
            for (InetAddress a: list){
                try {
                    InetSocketAddress sockaddr = new InetSocketAddress(host, port);
                    Socket sock = new Socket();

                    sock.connect(sockaddr, timeout);
                    sock.close();
                    return true;
                }catch (Exception exe){
                    continue;
                }
            }

            return false;

        } catch (Exception e) {
            return false;
        }
    }
    


    /**
     * This dispatches on the URI prefix and runs the chosen store's own connection check, which
     * throws on failure; a normal return means the server accepted the settings. An
     * AuthenticationFailedException passes through to the probe threads, which use it to tell a
     * wrong password apart from an unreachable server. A "local" URI is rejected with a
     * RuntimeException, and any unknown scheme gets a MessagingException.
     */
    public void checkIncomingSettings(Context context, StoreConfig storeConfig, OAuth2TokenProvider oauthTokenProvider)
            throws MessagingException {
        String uri = storeConfig.getStoreUri();
        if (uri.startsWith("local")) {
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }


        if (uri.startsWith("imap")) {
            ImapStore store = new ImapStore(storeConfig, new DefaultTrustedSocketFactory(context),
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE), oauthTokenProvider);

            store.checkImapConnection();

            return;

        } else if (uri.startsWith("pop3")) {
            Pop3Store store = new Pop3Store(storeConfig, new DefaultTrustedSocketFactory(context));

            store.checkSettings();

            return;

        } else if (uri.startsWith("webdav")) {
            WebDavStore store = new WebDavStore(storeConfig, new WebDavHttpClient.WebDavHttpClientFactory());
            store.checkSettings();

            return;

        }

        throw new MessagingException("Unable to locate an applicable Store for " + uri);
    }


    /**
     * This uses the same prefix dispatch as checkIncomingSettings, but returns the store without
     * contacting the server.
     */
    public static Store getStore(Context context, StoreConfig storeConfig, OAuth2TokenProvider oauthTokenProvider)
            throws MessagingException {
        String uri = storeConfig.getStoreUri();
        if (uri.startsWith("local")) {
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }

        RemoteStore store = null;
        if (uri.startsWith("imap")) {
            store = new ImapStore(storeConfig, new DefaultTrustedSocketFactory(context),
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE), oauthTokenProvider);

        } else if (uri.startsWith("pop3")) {
            store = new Pop3Store(storeConfig, new DefaultTrustedSocketFactory(context));
        } else if (uri.startsWith("webdav")) {
            store = new WebDavStore(storeConfig, new WebDavHttpClient.WebDavHttpClientFactory());
        }

        if (store != null) {
            return store;
        }

        throw new MessagingException("Unable to locate an applicable Store for " + uri);
    }

    /**
     * This creates a transport for an "smtp" or "webdav" prefix without opening it. Any other
     * prefix throws a MessagingException.
     */
    public static Transport getInstance(Context context, StoreConfig storeConfig, OAuth2TokenProvider oauthTokenProvider)
            throws MessagingException {
        String uri = storeConfig.getTransportUri();
        if (uri.startsWith("smtp")) {
            return new SmtpTransport(storeConfig, new DefaultTrustedSocketFactory(context), oauthTokenProvider);
        } else if (uri.startsWith("webdav")) {
            return new WebDavTransport(storeConfig);
        }

        throw new MessagingException("Unable to locate an applicable Transport for " + uri);
    }



    /**
     * This is a minimal StoreConfig that only carries the URIs and the email address, enough to
     * build a store or transport for a connection test. Every option is off, zero or null, and the
     * folder-name setters ignore their argument. It is an inner class, so it is created through a
     * GuessProvider2 instance.
     */
    public class StoreConfigBasic implements StoreConfig{


        /**
         * Either URI may be null. The probes set only the store URI for incoming checks and only
         * the transport URI for outgoing ones.
         */
        String storeUri , transportUri, email;


        public StoreConfigBasic(String storeUri, String transportUri, String email)
        {
            this.storeUri = storeUri;
            this.transportUri = transportUri;
            this.email = email;
        }


        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getStoreUri() {
            return storeUri;
        }

        @Override
        public String getTransportUri() {
            return transportUri;
        }

        @Override
        public boolean subscribedFoldersOnly() {
            return false;
        }

        @Override
        public boolean useCompression(NetworkType type) {
            return false;
        }

        @Override
        public boolean allowRemoteSearch() {
            return false;
        }

        @Override
        public boolean isRemoteSearchFullText() {
            return false;
        }

        @Override
        public boolean isPushPollOnConnect() {
            return false;
        }

        @Override
        public int getDisplayCount() {
            return 0;
        }

        @Override
        public int getIdleRefreshMinutes() {
            return 0;
        }

        @Override
        public int getMaximumAutoDownloadMessageSize() {
            return 0;
        }

        @Override
        public String getDraftsFolderName() {
            return null;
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
        public void setArchiveFolderName(String name) {

        }

        @Override
        public void setDraftsFolderName(String name) {

        }

        @Override
        public void setInboxFolderName(String name) {

        }

        @Override
        public void setAutoExpandFolderName(String name) {

        }

        @Override
        public void setSentFolderName(String name) {

        }

        @Override
        public void setSpamFolderName(String name) {

        }

        @Override
        public void setTrashFolderName(String name) {

        }

    }

}
