/*
 * Answers HTTP authentication challenges for OkHttp with NTLM, built with jcifs, and falls back to
 * HTTP Basic. When the server offers both bare "Negotiate" and "NTLM", a Type 1 message is sent. A
 * header of the form "NTLM <data>" is parsed as the Type 2 challenge and answered with a Type 3
 * message. In every other case Basic credentials are sent. Once the response chain is longer than
 * three responses, null is returned and OkHttp stops retrying.
 */
package app.ui;

import java.io.IOException;
import java.util.List;

public class NtlmAuthenticator implements okhttp3.Authenticator {

    private String username;
    private String password;
    private String domain;
    private String workstation;

    public NtlmAuthenticator(String username, String password, String domain, String workstation) {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.workstation = workstation;
    }

    /**
     * Builds a Type 1 message from a fixed flag value and the domain and workstation, then
     * Base64-encodes it for the header.
     */
    private String buildType1Message(String domain, String workstation) {
        jcifs.ntlmssp.Type1Message t1m = new jcifs.ntlmssp.Type1Message(-1610055676,
                domain, workstation);
        return jcifs.util.Base64.encode(t1m.toByteArray());
    }

    /**
     * Returns null if the Base64 challenge cannot be parsed as a Type 2 message.
     */
    private String buildType3Message(String username, String password,
                                     String domain, String workstation,
                                     String challenge) {
        jcifs.ntlmssp.Type2Message t2m;
        try {
            t2m = new jcifs.ntlmssp.Type2Message(jcifs.util.Base64.decode(challenge));
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        int type2Flags = t2m.getFlags();
        // the target type flags of the challenge are not sent back
        int type3Flags = type2Flags & ~0x30000;

        jcifs.ntlmssp.Type3Message t3m = new jcifs.ntlmssp.Type3Message(t2m, password, domain, username, workstation, type3Flags);
        return jcifs.util.Base64.encode(t3m.toByteArray());
    }

    /**
     * Counts this response plus every earlier one in the chain: the first 401 gives 1, and a 401
     * after two retries gives 3.
     */
    private int countPriorResponses(okhttp3.Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    @Override
    public okhttp3.Request authenticate(okhttp3.Route route, okhttp3.Response response) {
        List<String> wwwAuthenticate = response.headers("WWW-Authenticate");
        if (null != wwwAuthenticate) {
            boolean negotiationRequested = false, authenticationRequested = false;
            String challenge = null;
            for (String header : wwwAuthenticate) {
                if (header.equalsIgnoreCase("Negotiate")) {
                    negotiationRequested = true;
                }
                if (header.equalsIgnoreCase("NTLM")) {
                    authenticationRequested = true;
                }
                if (header.startsWith("NTLM ")) {
                    challenge = header.substring("NTLM ".length());
                }
            }
            // The bare offers are checked before the challenge, so the handshake starts with Type
            // 1 and only a later response carrying data gets the Type 3 answer.
            if (negotiationRequested && authenticationRequested) {
                if (countPriorResponses(response) > 3) return null;
                String type1Message = buildType1Message(domain, workstation);
                return response.request().newBuilder().
                        header("Authorization", "NTLM " + type1Message)
                        .build();
            } else if (challenge != null) {
                if (countPriorResponses(response) > 3) return null;
                String type3Message = buildType3Message(username, password, domain,
                        workstation, challenge);
                return response.request().newBuilder().
                        header("Authorization", "NTLM " + type3Message)
                        .build();
            }
        }
        // Reached when no header was present, or when neither NTLM case matched.
        if (countPriorResponses(response) > 3) return null;
        return response.request().newBuilder().
                header("Authorization", okhttp3.Credentials.basic(username, password))
                .build();
    }

}
