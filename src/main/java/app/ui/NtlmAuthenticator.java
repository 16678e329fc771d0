package app.ui;

import java.io.IOException;
import java.util.List;

public class NtlmAuthenticator implements m6.b_2 {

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

    private String buildType1Message(String domain, String workstation) {
        j5.b_2 t1m = new j5.b_2(-1610055676,
                domain, workstation);
        return l5.a_2.b(t1m.p());
    }

    private String buildType3Message(String username, String password,
                                     String domain, String workstation,
                                     String challenge) {
        j5.c_2 t2m;
        try {
            t2m = new j5.c_2(l5.a_2.a(challenge));
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        int type2Flags = t2m.a();
        // the target type flags of the challenge are not sent back
        int type3Flags = type2Flags & ~0x30000;

        j5.d_2 t3m = new j5.d_2(t2m, password, domain, username, workstation, type3Flags);
        return l5.a_2.b(t3m.C());
    }

    private int countPriorResponses(m6.d0_2 response) {
        int result = 1;
        while ((response = response.i0()) != null) {
            result++;
        }
        return result;
    }

    @Override
    public m6.b0_2 a(m6.f0_2 route, m6.d0_2 response) {
        List<String> wwwAuthenticate = response.d0("WWW-Authenticate");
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
            if (negotiationRequested && authenticationRequested) {
                if (countPriorResponses(response) > 3) return null;
                String type1Message = buildType1Message(domain, workstation);
                return response.l0().h().
                        c("Authorization", "NTLM " + type1Message)
                        .a();
            } else if (challenge != null) {
                if (countPriorResponses(response) > 3) return null;
                String type3Message = buildType3Message(username, password, domain,
                        workstation, challenge);
                return response.l0().h().
                        c("Authorization", "NTLM " + type3Message)
                        .a();
            }
        }
        if (countPriorResponses(response) > 3) return null;
        return response.l0().h().
                c("Authorization", m6.q_2.a(username, password))
                .a();
    }

}
