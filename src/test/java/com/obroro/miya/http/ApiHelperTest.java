/*
 * Checks that ApiHelper, when nothing listens at its server address, still calls the callback with
 * an unsuccessful HttpResponse and a model carrying a codeMsg.
 */
package com.obroro.miya.http;

import com.obroro.miya.Config;
import com.obroro.miya.TestSupport;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.UserStatusModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    @Test
    public void aCallToAServerThatIsDownAnswersAFailedResponseWithCodeMsg() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket at once leaves a known port
        // with nothing listening, so the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        Config.SERVER_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        // One-element arrays let the anonymous callback hand its arguments back, since it can only
        // capture effectively final locals.
        final HttpResponse[] response = new HttpResponse[1];
        final UserStatusModel[] model = new UserStatusModel[1];
        new ApiHelper(RuntimeEnvironment.getApplication()).getUserStatus("1", null, "", new ApiCallback<UserStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse r, UserStatusModel data) {
                response[0] = r;
                model[0] = data;
            }
        });
        TestSupport.idleMainUntil(() -> response[0] != null);
        assertFalse(response[0].isSuccessful());
        assertNotNull(model[0].codeMsg);
    }
}
