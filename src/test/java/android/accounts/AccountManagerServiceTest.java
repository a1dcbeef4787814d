/*
 * Tests AccountManagerService against the authenticator registered for TYPE. Each test calls the
 * service with an Answer as the caller's response. It then checks what Answer holds, the service's
 * state for user 0, or its dump. holdAnswers keeps the authenticator's reply back so the open
 * session can be seen in the dump, and answerHeld releases it. Without holdAnswers the reply
 * arrives within the service call.
 */
package android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The service's broadcasts and sessions, answered by the stand-in authenticator. */
@RunWith(SandboxTestRunner.class)
public class AccountManagerServiceTest {
    private static final String TYPE = "com.example.mail";
    /**
     * Calls made as AUTHENTICATOR_UID get tokens without a grant; APP_UID needs grantAppPermission
     * first, as the permission tests show.
     */
    private static final int AUTHENTICATOR_UID = 10010;
    private static final int APP_UID = 10020;
    private static final Account ACCOUNT = new Account("ann", TYPE);

    private final Context context = new Context();
    private final AccountManagerService service = new AccountManagerService(context);
    private final StandInAuthenticator authenticator = new StandInAuthenticator();
    private final Answer answer = new Answer();

    /** The caller's response: keeps the result or the error it was answered with. */
    static class Answer implements IAccountManagerResponse {
        Bundle result;
        /**
         * Stays 0 until onError is called.
         */
        int errorCode;
        String errorMessage;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
            errorMessage = message;
        }
    }

    private void register(boolean customTokens) {
        // Passing customTokens as true registers an authenticator whose tokens the service does
        // not save.
        service.registerAuthenticator(TYPE, AUTHENTICATOR_UID, customTokens, authenticator);
    }

    /** Whether the service's dump shows a session in progress whose debug text ends so. */
    private boolean dumpShows(String debugTextEnd) {
        StringWriter out = new StringWriter();
        service.dump(new PrintWriter(out));
        // Only the end of each line is compared, so whatever the dump puts before a session's
        // debug text does not matter.
        return out.toString().lines().anyMatch(line -> line.endsWith(debugTextEnd));
    }

    private static Bundle options(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    @Test
    public void packageRemovedBroadcastPurgesGrantsOfUidsWithoutPackage() {
        context.getPackageManager().installPackage("com.example.app", APP_UID);
        service.grantAppPermission(ACCOUNT, "mail", APP_UID);
        service.grantAppPermission(ACCOUNT, "mail", 10030);

        // APP_UID has an installed package and 10030 has none, so only the APP_UID grant is left.
        context.sendBroadcast(new Intent("android.intent.action.PACKAGE_REMOVED"));

        assertEquals(1, service.getUserAccounts(0).grants.size());
        assertEquals(APP_UID, service.getUserAccounts(0).grants.get(0).uid);
    }

    @Test
    public void userRemovedBroadcastDropsThatUsersAccounts() {
        service.addAccountExplicitly(ACCOUNT, 0);
        service.addAccountExplicitly(new Account("bob", TYPE), 10);

        // Only user 10's account goes, leaving the user-0 account as the one running account.
        context.sendBroadcast(new Intent("android.intent.action.USER_REMOVED")
                .putExtra("android.intent.extra.user_handle", 10));

        AccountAndUser[] running = service.getRunningAccounts();
        assertEquals(1, running.length);
        assertEquals(0, running[0].userId);
    }

    @Test
    public void getAuthTokenLabelAnswersOnlyTheLabel() throws Exception {
        register(false);
        authenticator.holdAnswers();
        service.getAuthTokenLabel(answer, TYPE, "mail", APP_UID);
        // While the reply is held, the dump line ends with the call name, the account type and the
        // token type.
        assertTrue(dumpShows(", getAuthTokenLabel, " + TYPE + ", authTokenType mail"));

        authenticator.answerHeld();

        // The label is the only key, so nothing else from the authenticator reaches the caller.
        assertEquals(1, answer.result.keySet().size());
        assertEquals("Access to mail", answer.result.getString("authTokenLabelKey"));
    }

    @Test
    public void getAuthTokenLabelPassesANullResultOn() throws Exception {
        register(false);
        authenticator.holdAnswers();
        service.getAuthTokenLabel(answer, TYPE, "mail", APP_UID);

        // The held response is answered with null directly, and the caller gets an
        // invalid-response error.
        authenticator.lastResponse().onResult(null);

        assertEquals(AccountManagerService.ERROR_CODE_INVALID_RESPONSE, answer.errorCode);
    }

    @Test
    public void getAuthTokenWithPermissionAnswersAndSavesTheToken() throws Exception {
        register(false);
        authenticator.setPassword(ACCOUNT, "secret");
        // This grant lets APP_UID receive the token instead of a grant intent.
        service.grantAppPermission(ACCOUNT, "mail", APP_UID);
        authenticator.holdAnswers();

        service.getAuthToken(answer, ACCOUNT, "mail", false, false, options("k", "v"), APP_UID);
        // The loginOptions Bundle prints as its keys and values, here k=v.
        assertTrue(dumpShows(", getAuthToken, " + ACCOUNT
                + ", authTokenType mail, loginOptions Bundle[{k=v}], notifyOnAuthFailure false"));
        authenticator.answerHeld();

        String token = answer.result.getString("authtoken");
        assertTrue(token.startsWith("mail:ann:"));
        // The token returned is the same one stored for ACCOUNT under mail for user 0.
        assertEquals(token, service.getUserAccounts(0).authTokens.get(ACCOUNT).get("mail"));
    }

    @Test
    public void getAuthTokenWithoutPermissionAnswersWithTheGrantIntent() {
        register(false);
        authenticator.setPassword(ACCOUNT, "secret");

        // APP_UID has no grant, so the result is an intent asking for one and authTokens stays
        // empty.
        service.getAuthToken(answer, ACCOUNT, "mail", false, false, null, APP_UID);

        Intent grant = answer.result.getParcelable("intent");
        assertEquals(ACCOUNT, grant.getParcelableExtra("account"));
        assertEquals(APP_UID, grant.getIntExtra("uid", 0));
        assertEquals("mail", grant.getStringExtra("authTokenType"));
        assertEquals("Access to mail", grant.getStringExtra("authTokenLabel"));
        assertTrue(grant.getParcelableExtra("response") instanceof AccountAuthenticatorResponse);
        assertTrue(service.getUserAccounts(0).authTokens.isEmpty());
    }

    @Test
    public void getAuthTokenWithAnEmptyAccountNameIsAnInvalidResponse() {
        register(false);
        Account unnamed = new Account("", TYPE);
        authenticator.setPassword(unnamed, "secret");

        // The call ends in an invalid-response error with result still null, even though a
        // password is set for the account.
        service.getAuthToken(answer, unnamed, "mail", false, false, null, AUTHENTICATOR_UID);

        assertEquals(AccountManagerService.ERROR_CODE_INVALID_RESPONSE, answer.errorCode);
        assertNull(answer.result);
    }

    @Test
    public void getAuthTokenWithCustomTokensSavesNothing() {
        register(true);
        authenticator.setPassword(ACCOUNT, "secret");

        service.getAuthToken(answer, ACCOUNT, "mail", false, false, null, AUTHENTICATOR_UID);

        // The token is still answered; with customTokens set, the service stores nothing.
        assertTrue(answer.result.getString("authtoken").startsWith("mail:ann:"));
        assertTrue(service.getUserAccounts(0).authTokens.isEmpty());
    }

    @Test
    public void getAuthTokenSignInIntentWithNotifyOnAuthFailurePostsANotification() {
        register(false);

        // No password is set, so the answer is a sign-in intent; because notifyOnAuthFailure is
        // true, a notification holding that same intent is also posted.
        service.getAuthToken(answer, ACCOUNT, "mail", true, false, null, AUTHENTICATOR_UID);

        Intent signIn = answer.result.getParcelable("intent");
        AccountManagerService.PostedNotification posted = service.getUserAccounts(0).notifications.get(ACCOUNT);
        assertSame(signIn, posted.intent);
        assertEquals("Sign in to ann", posted.message);
    }

    @Test
    public void addAccountAsksTheAuthenticatorForTheTypeFeaturesAndOptions() throws Exception {
        register(false);
        // The authenticator builds the new account and its token from KEY_NAME and KEY_PASSWORD in
        // the options.
        Bundle options = options(StandInAuthenticator.KEY_NAME, "bob");
        options.putString(StandInAuthenticator.KEY_PASSWORD, "pw");
        authenticator.holdAnswers();

        service.addAccount(answer, TYPE, "mail", new String[] {"imap"}, false, options, APP_UID);
        assertTrue(dumpShows(", addAccount, accountType " + TYPE + ", requiredFeatures imap"));
        authenticator.answerHeld();

        assertEquals("bob", answer.result.getString("authAccount"));
        assertEquals(TYPE, answer.result.getString("accountType"));
        // The token is made for the new account's name, not for ACCOUNT.
        assertTrue(answer.result.getString("authtoken").startsWith("mail:bob:"));
    }

    @Test
    public void confirmCredentialsAsksTheAuthenticatorForTheAccountAndOptions() throws Exception {
        register(false);
        authenticator.setPassword(ACCOUNT, "secret");
        authenticator.holdAnswers();

        // The password in the options matches the one set, so booleanResult is true.
        service.confirmCredentials(answer, ACCOUNT, options(StandInAuthenticator.KEY_PASSWORD, "secret"), false,
                APP_UID);
        assertTrue(dumpShows(", confirmCredentials, " + ACCOUNT));
        authenticator.answerHeld();

        assertTrue(answer.result.getBoolean("booleanResult"));
    }

    @Test
    public void updateCredentialsAsksTheAuthenticatorForTheAccountTypeAndOptions() throws Exception {
        register(false);
        Bundle options = options(StandInAuthenticator.KEY_PASSWORD, "new");
        authenticator.holdAnswers();

        service.updateCredentials(answer, ACCOUNT, "mail", false, options, APP_UID);
        assertTrue(dumpShows(", updateCredentials, " + ACCOUNT + ", authTokenType mail, loginOptions " + options));
        authenticator.answerHeld();

        // The token is the token type, the account name and the hex hashCode of the new password,
        // joined by colons.
        assertEquals("mail:ann:" + Integer.toHexString("new".hashCode()), answer.result.getString("authtoken"));
    }

    @Test
    public void editPropertiesSessionShowsInTheDumpUntilTheAuthenticatorAnswers() throws Exception {
        register(false);
        authenticator.holdAnswers();

        service.editProperties(answer, TYPE, false, APP_UID);
        assertTrue(dumpShows(", editProperties, accountType " + TYPE));
        // While the reply is held, the caller has no result yet.
        assertNull(answer.result);
        authenticator.answerHeld();

        // Once the authenticator answers, the session leaves the dump.
        assertFalse(dumpShows(", editProperties, accountType " + TYPE));
        Intent edit = answer.result.getParcelable("intent");
        assertEquals(TYPE, edit.getStringExtra("accountType"));
    }

    @Test
    public void aFailedAuthenticatorCallIsARemoteExceptionAndEndsTheSession() {
        register(false);
        // After stop, the authenticator's calls fail.
        authenticator.stop("process died");

        service.editProperties(answer, TYPE, false, APP_UID);

        assertEquals(AccountManagerService.ERROR_CODE_REMOTE_EXCEPTION, answer.errorCode);
        assertNull(answer.result);
        // The failed session is not left behind in the dump.
        assertFalse(dumpShows(", editProperties, accountType " + TYPE));
    }
}
