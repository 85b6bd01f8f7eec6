/*
 * Runs a SIP endpoint on loopback UDP over the JAIN-SIP stack: it registers accounts that the
 * backend knows, answers calls from the app and places calls to it. processRequest dispatches
 * incoming requests by method, and processResponse handles the answers to calls that ring()
 * placed. Each call is a Call held by Call-ID in calls and by account number in lastCalls; its
 * state goes from ringing to answered to ended, and end() hands the finished call to the backend.
 * Call fields are read and written both by the SIP listener and by the timer thread that sends the
 * delayed answers.
 */
package standin.server;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stands in for the app's SIP server (UDP on loopback, JAIN-SIP RI): a registrar with digest auth
 * (MD5) on the account's SIP password, username = account number; a call peer that answers an
 * INVITE to any number (100, 180, then 200 with SDP) and takes ACK, BYE, CANCEL, re-INVITE (hold
 * is mirrored), INFO (DTMF kept) and REFER (202 + NOTIFY); and incoming calls to a registered
 * account ({@link StandInServer#ringAccount}). Each finished call becomes a CDR on the backend.
 * No media: the SDP only names a port.
 */
public class SipPeer implements SipListener {

    /** One call as the server saw it. state: "ringing", "answered", "ended". */
    public static final class Call {
        public final String number;
        public final String peer;
        public final boolean incoming;
        public volatile String state = "ringing";
        public volatile String disposition;
        public volatile boolean held;
        public final StringBuffer dtmf = new StringBuffer();
        public volatile String referTo;
        /** The SDP the caller offered. */
        public volatile String offer;
        final long start = System.currentTimeMillis();
        volatile long answered;
        volatile long ended;
        Dialog dialog;
        ServerTransaction invite;
        ClientTransaction outgoing;

        Call(String number, String peer, boolean incoming) {
            this.number = number;
            this.peer = peer;
            this.incoming = incoming;
        }
    }

    static final String REALM = "midetor";
    final int port;
    private final StandInServer backend;
    private final SipStackImpl stack;
    private final SipProvider provider;
    private final MessageFactory messages = new MessageFactoryImpl();
    private final HeaderFactory headers = new HeaderFactoryImpl();
    private final AddressFactoryImpl addresses = new AddressFactoryImpl();
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<>());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-sip-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Address> contacts = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Long> expiries = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Call> lastCalls = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Call> calls = Collections.synchronizedMap(new HashMap<>()); // by Call-ID

    SipPeer(StandInServer backend, int sipPort) throws Exception {
        this.backend = backend;
        if (sipPort == 0) {
            try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                sipPort = s.getLocalPort();
            }
        }
        port = sipPort;
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "standin-sip-server-" + port);
        p.setProperty("gov.nist.javax.sip.STACK_LOGGER", QuietLogger.class.getName());
        stack = new SipStackImpl(p);
        ListeningPoint lp = stack.createListeningPoint("127.0.0.1", port, ListeningPoint.UDP);
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
    }

    void start() throws Exception {
        stack.start();
    }

    void stop() {
        stack.stop();
        timer.shutdownNow();
    }

    boolean isRegistered(String number) {
        Long until = expiries.get(number);
        return until != null && until > System.currentTimeMillis();
    }

    Call lastCall(String number) {
        return lastCalls.get(number);
    }

    // ---- requests ----

    @Override
    public void processRequest(RequestEvent ev) {
        Request req = ev.getRequest();
        try {
            if (req.getMethod().equals(Request.ACK)) {
                Call c = calls.get(callId(req));
                if (c != null && c.answered == 0) {
                    c.answered = System.currentTimeMillis();
                    c.state = "answered";
                }
                return;
            }
            ServerTransaction st = ev.getServerTransaction() != null ? ev.getServerTransaction()
                    : provider.getNewServerTransaction(req);
            Call c = calls.get(callId(req));
            switch (req.getMethod()) {
                case Request.REGISTER:
                    register(req, st);
                    break;
                case Request.INVITE:
                    if (c != null && c.state.equals("answered")) {
                        Response r = messages.createResponse(Response.OK, req);
                        r.addHeader(contact());
                        String offer = req.getRawContent() == null ? "" : new String(req.getRawContent());
                        // Only a re-INVITE on an answered call sets held, from the text of its
                        // offer: a=sendonly or a=inactive means held, and an offer with a=sendonly
                        // is answered recvonly.
                        c.held = offer.contains("a=sendonly") || offer.contains("a=inactive");
                        r.setContent(sdp(offer.contains("a=sendonly") ? "recvonly"
                                : offer.contains("a=recvonly") ? "sendonly"
                                : offer.contains("a=inactive") ? "inactive" : "sendrecv"), sdpType());
                        st.sendResponse(r);
                    } else {
                        invite(req, st);
                    }
                    break;
                case Request.CANCEL:
                    st.sendResponse(messages.createResponse(Response.OK, req));
                    if (c != null && c.answered == 0 && c.invite != null) {
                        c.invite.sendResponse(messages.createResponse(Response.REQUEST_TERMINATED, c.invite.getRequest()));
                        end(c, "ORIGINATOR_CANCEL");
                    }
                    break;
                case Request.BYE:
                    st.sendResponse(messages.createResponse(Response.OK, req));
                    if (c != null) {
                        end(c, "NORMAL_CLEARING");
                    }
                    break;
                case Request.INFO:
                    st.sendResponse(messages.createResponse(Response.OK, req));
                    String body = req.getRawContent() == null ? "" : new String(req.getRawContent());
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("Signal\\s*=\\s*(\\S)").matcher(body);
                    if (c != null && m.find()) {
                        c.dtmf.append(m.group(1));
                    }
                    break;
                case Request.REFER:
                    st.sendResponse(messages.createResponse(Response.ACCEPTED, req));
                    if (c != null) {
                        c.referTo = req.getHeader("Refer-To").toString().replaceFirst("^Refer-To:\\s*", "").trim();
                        Request notify = c.dialog.createRequest(Request.NOTIFY);
                        notify.addHeader(headers.createEventHeader("refer"));
                        notify.addHeader(headers.createSubscriptionStateHeader("terminated;reason=noresource"));
                        notify.setContent("SIP/2.0 200 OK\r\n", headers.createContentTypeHeader("message", "sipfrag"));
                        c.dialog.sendRequest(provider.getNewClientTransaction(notify));
                    }
                    break;
                default:
                    st.sendResponse(messages.createResponse(Response.OK, req));
            }
        } catch (Exception e) {
            System.err.println("standin sip: " + req.getMethod() + ": " + e);
        }
    }

    private void register(Request req, ServerTransaction st) throws Exception {
        String user = ((SipURI) ((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        String password = backend.sipPasswordOf(user);
        if (password == null) {
            st.sendResponse(messages.createResponse(Response.NOT_FOUND, req));
            return;
        }
        AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
        if (auth == null || !nonces.contains(auth.getNonce())) {
            String nonce = UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            WWWAuthenticateHeader challenge = headers.createWWWAuthenticateHeader("Digest");
            challenge.setRealm(REALM);
            challenge.setNonce(nonce);
            challenge.setAlgorithm("MD5");
            challenge.setQop("auth");
            Response r = messages.createResponse(Response.UNAUTHORIZED, req);
            r.addHeader(challenge);
            st.sendResponse(r);
            return;
        }
        String ha1 = md5(user + ":" + auth.getRealm() + ":" + password);
        String ha2 = md5(req.getMethod() + ":" + auth.getParameter("uri"));
        String qop = auth.getQop();
        String expected = md5(ha1 + ":" + auth.getNonce() + ":" + (qop == null ? ""
                : auth.getParameter("nc") + ":" + auth.getCNonce() + ":" + qop + ":") + ha2);
        if (!user.equals(auth.getUsername()) || !expected.equalsIgnoreCase(auth.getResponse())) {
            st.sendResponse(messages.createResponse(Response.FORBIDDEN, req));
            return;
        }
        ContactHeader ch = (ContactHeader) req.getHeader(ContactHeader.NAME);
        ExpiresHeader eh = req.getExpires();
        // Expiry in seconds comes from the Contact's expires parameter when it is not negative,
        // else from the Expires header, else 3600; an expiry of 0, a wildcard or a missing Contact
        // removes the binding.
        int expires = ch != null && ch.getExpires() >= 0 ? ch.getExpires() : eh != null ? eh.getExpires() : 3600;
        Response r = messages.createResponse(Response.OK, req);
        if (ch == null || ch.getAddress().isWildcard() || expires == 0) {
            contacts.remove(user);
            expiries.remove(user);
        } else {
            contacts.put(user, ch.getAddress());
            expiries.put(user, System.currentTimeMillis() + expires * 1000L);
            ContactHeader back = headers.createContactHeader(ch.getAddress());
            back.setExpires(expires);
            r.addHeader(back);
            r.addHeader(headers.createExpiresHeader(expires));
        }
        st.sendResponse(r);
    }

    private void invite(Request req, ServerTransaction st) throws Exception {
        String from = ((SipURI) ((javax.sip.header.FromHeader) req.getHeader("From")).getAddress().getURI()).getUser();
        if (backend.sipPasswordOf(from) == null) {
            st.sendResponse(messages.createResponse(Response.FORBIDDEN, req));
            return;
        }
        Call c = new Call(from, ((SipURI) req.getRequestURI()).getUser(), false);
        c.invite = st;
        c.offer = req.getRawContent() == null ? "" : new String(req.getRawContent());
        calls.put(callId(req), c);
        lastCalls.put(from, c);
        st.sendResponse(messages.createResponse(Response.TRYING, req));
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // Every INVITE rings after 200 ms and is answered after 1200 ms, whatever number it dials;
        // respond() skips either step once the call has left ringing, for example after a CANCEL.
        timer.schedule(() -> respond(c, req, Response.RINGING, tag), 200, TimeUnit.MILLISECONDS);
        timer.schedule(() -> respond(c, req, Response.OK, tag), 1200, TimeUnit.MILLISECONDS);
    }

    private void respond(Call c, Request req, int code, String tag) {
        if (!c.state.equals("ringing")) {
            return;
        }
        try {
            Response r = messages.createResponse(code, req);
            ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(tag);
            r.addHeader(contact());
            if (code == Response.OK) {
                r.setContent(sdp("sendrecv"), sdpType());
            }
            c.invite.sendResponse(r);
            c.dialog = c.invite.getDialog();
        } catch (Exception e) {
            System.err.println("standin sip: answer: " + e);
        }
    }

    // ---- incoming calls to the app ----

    void ring(String number, String fromNumber) throws Exception {
        Address to = contacts.get(number);
        if (!isRegistered(number)) {
            throw new IllegalStateException(number + " is not registered");
        }
        Address me = addresses.createAddress("sip:" + fromNumber + "@127.0.0.1:" + port);
        me.setDisplayName(fromNumber);
        javax.sip.header.CallIdHeader callId = provider.getNewCallId();
        Request req = messages.createRequest(to.getURI(), Request.INVITE, callId,
                headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(me, UUID.randomUUID().toString().substring(0, 8)),
                headers.createToHeader(addresses.createAddress("sip:" + number + "@127.0.0.1:" + port), null),
                new ArrayList<>(Collections.singletonList(headers.createViaHeader("127.0.0.1", port, "udp", null))),
                headers.createMaxForwardsHeader(70));
        req.addHeader(contact());
        req.setContent(sdp("sendrecv"), sdpType());
        Call c = new Call(number, fromNumber, true);
        c.outgoing = provider.getNewClientTransaction(req);
        c.dialog = c.outgoing.getDialog();
        calls.put(callId.getCallId(), c);
        lastCalls.put(number, c);
        c.outgoing.sendRequest();
    }

    void hangUp(String number) throws Exception {
        Call c = lastCalls.get(number);
        if (c == null || c.state.equals("ended")) {
            return;
        }
        // An unanswered call that the server placed is cancelled, an unanswered call from the app
        // is refused with 486, and an answered call gets a BYE; each case ends with its own
        // disposition.
        if (c.answered == 0 && c.incoming) {
            provider.getNewClientTransaction(c.outgoing.createCancel()).sendRequest();
            end(c, "NO_ANSWER");
        } else if (c.answered == 0) {
            c.invite.sendResponse(messages.createResponse(Response.BUSY_HERE, c.invite.getRequest()));
            end(c, "USER_BUSY");
        } else {
            c.dialog.sendRequest(provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
            end(c, "NORMAL_CLEARING");
        }
    }

    @Override
    public void processResponse(ResponseEvent ev) {
        Response r = ev.getResponse();
        Call c = calls.get(callId(r));
        CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
        // Only final responses to INVITEs sent by ring() are handled; provisional responses and
        // responses to NOTIFY, BYE or CANCEL are ignored.
        if (c == null || !c.incoming || !cseq.getMethod().equals(Request.INVITE) || r.getStatusCode() < 200) {
            return;
        }
        try {
            if (r.getStatusCode() < 300) {
                Dialog d = ev.getDialog() != null ? ev.getDialog() : ev.getClientTransaction().getDialog();
                // Every 2xx is acknowledged, retransmissions included, but only the first one on a
                // call that has not ended marks it answered.
                d.sendAck(d.createAck(cseq.getSeqNumber()));
                if (c.answered == 0 && !c.state.equals("ended")) {
                    c.dialog = d;
                    c.answered = System.currentTimeMillis();
                    c.state = "answered";
                }
            } else if (!c.state.equals("ended")) {
                end(c, r.getStatusCode() == Response.BUSY_HERE || r.getStatusCode() == Response.DECLINE
                        ? "USER_BUSY" : "NO_ANSWER");
            }
        } catch (Exception e) {
            System.err.println("standin sip: ack: " + e);
        }
    }

    // ---- helpers ----

    private synchronized void end(Call c, String disposition) {
        // Because end() is synchronized, only one caller passes this check for a given call, so a
        // late BYE, CANCEL or hangUp finds the call ended and the backend gets exactly one CDR.
        if (c.state.equals("ended")) {
            return;
        }
        c.disposition = disposition;
        c.ended = System.currentTimeMillis();
        c.state = "ended";
        backend.addCdr(c);
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private ContactHeader contact() throws Exception {
        return headers.createContactHeader(addresses.createAddress("sip:standin@127.0.0.1:" + port));
    }

    private ContentTypeHeader sdpType() throws Exception {
        return headers.createContentTypeHeader("application", "sdp");
    }

    private String sdp(String direction) {
        return "v=0\r\no=standin 1 1 IN IP4 127.0.0.1\r\ns=standin\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + (port + 2) + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=" + direction + "\r\n";
    }

    private static String callId(javax.sip.message.Message m) {
        return ((javax.sip.header.CallIdHeader) m.getHeader("Call-ID")).getCallId();
    }

    @Override
    public void processTimeout(TimeoutEvent ev) {
    }

    @Override
    public void processIOException(IOExceptionEvent ev) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent ev) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent ev) {
    }
}
