package android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** The service's broadcasts and sessions, answered by the stand-in authenticator. */
@RunWith(SandboxTestRunner.class)
public class AccountManagerServiceTest {
    private static final String TYPE = "com.example.mail";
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
        service.registerAuthenticator(TYPE, AUTHENTICATOR_UID, customTokens, authenticator);
    }

    private String debugText() {
        return ((AccountManagerService.Session) authenticator.lastResponse()).toDebugString(0);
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

        context.sendBroadcast(new Intent("android.intent.action.PACKAGE_REMOVED"));

        assertEquals(1, service.getUserAccounts(0).grants.size());
        assertEquals(APP_UID, service.getUserAccounts(0).grants.get(0).uid);
    }

    @Test
    public void userRemovedBroadcastDropsThatUsersAccounts() {
        AccountManagerService.UserAccounts owner = service.getUserAccounts(0);
        AccountManagerService.UserAccounts user10 = service.getUserAccounts(10);

        context.sendBroadcast(new Intent("android.intent.action.USER_REMOVED")
                .putExtra("android.intent.extra.user_handle", 10));

        assertNotSame(user10, service.getUserAccounts(10));
        assertSame(owner, service.getUserAccounts(0));
    }

    @Test
    public void getAuthTokenLabelAnswersOnlyTheLabel() {
        register(false);
        service.getAuthTokenLabel(answer, TYPE, "mail", APP_UID);

        assertEquals(1, answer.result.keySet().size());
        assertEquals("Access to mail", answer.result.getString("authTokenLabelKey"));
        assertTrue(debugText().endsWith(", getAuthTokenLabel, " + TYPE + ", authTokenType mail"));
    }

    @Test
    public void getAuthTokenLabelPassesANullResultOn() throws Exception {
        register(false);
        service.getAuthTokenLabel(answer, TYPE, "mail", APP_UID);

        authenticator.lastResponse().onResult(null);

        assertEquals(5, answer.errorCode);
    }

    @Test
    public void getAuthTokenWithPermissionAnswersAndSavesTheToken() {
        register(false);
        authenticator.setPassword(ACCOUNT, "secret");
        service.grantAppPermission(ACCOUNT, "mail", APP_UID);

        service.getAuthToken(answer, ACCOUNT, "mail", false, false, options("k", "v"), APP_UID);

        String token = answer.result.getString("authtoken");
        assertTrue(token.startsWith("mail:ann:"));
        assertEquals(token, service.getUserAccounts(0).authTokens.get(ACCOUNT).get("mail"));
        assertTrue(debugText().endsWith(", getAuthToken, " + ACCOUNT
                + ", authTokenType mail, loginOptions Bundle[{k=v}], notifyOnAuthFailure false"));
    }

    @Test
    public void getAuthTokenWithoutPermissionAnswersWithTheGrantIntent() {
        register(false);
        authenticator.setPassword(ACCOUNT, "secret");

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
    public void getAuthTokenWithAnEmptyAccountNameIsError5() {
        register(false);
        Account unnamed = new Account("", TYPE);
        authenticator.setPassword(unnamed, "secret");

        service.getAuthToken(answer, unnamed, "mail", false, false, null, AUTHENTICATOR_UID);

        assertEquals(5, answer.errorCode);
        assertNull(answer.result);
    }

    @Test
    public void getAuthTokenWithCustomTokensSavesNothing() {
        register(true);
        authenticator.setPassword(ACCOUNT, "secret");

        service.getAuthToken(answer, ACCOUNT, "mail", false, false, null, AUTHENTICATOR_UID);

        assertTrue(answer.result.getString("authtoken").startsWith("mail:ann:"));
        assertTrue(service.getUserAccounts(0).authTokens.isEmpty());
    }

    @Test
    public void getAuthTokenSignInIntentWithNotifyOnAuthFailurePostsANotification() {
        register(false);

        service.getAuthToken(answer, ACCOUNT, "mail", true, false, null, AUTHENTICATOR_UID);

        Intent signIn = answer.result.getParcelable("intent");
        AccountManagerService.PostedNotification posted = service.getUserAccounts(0).notifications.get(ACCOUNT);
        assertSame(signIn, posted.intent);
        assertEquals("Sign in to ann", posted.message);
    }

    @Test
    public void addAccountAsksTheAuthenticatorForTheTypeFeaturesAndOptions() {
        register(false);
        Bundle options = options(StandInAuthenticator.KEY_NAME, "bob");
        options.putString(StandInAuthenticator.KEY_PASSWORD, "pw");

        service.addAccount(answer, TYPE, "mail", new String[] {"imap"}, false, options, APP_UID);

        assertEquals("bob", answer.result.getString("authAccount"));
        assertEquals(TYPE, answer.result.getString("accountType"));
        assertTrue(answer.result.getString("authtoken").startsWith("mail:bob:"));
        assertTrue(debugText().endsWith(", addAccount, accountType " + TYPE + ", requiredFeatures imap"));
    }

    @Test
    public void confirmCredentialsAsksTheAuthenticatorForTheAccountAndOptions() {
        register(false);
        authenticator.setPassword(ACCOUNT, "secret");

        service.confirmCredentials(answer, ACCOUNT, options(StandInAuthenticator.KEY_PASSWORD, "secret"), false,
                APP_UID);

        assertTrue(answer.result.getBoolean("booleanResult"));
        assertTrue(debugText().endsWith(", confirmCredentials, " + ACCOUNT));
    }

    @Test
    public void updateCredentialsAsksTheAuthenticatorForTheAccountTypeAndOptions() {
        register(false);
        Bundle options = options(StandInAuthenticator.KEY_PASSWORD, "new");

        service.updateCredentials(answer, ACCOUNT, "mail", false, options, APP_UID);

        assertEquals("mail:ann:" + Integer.toHexString("new".hashCode()), answer.result.getString("authtoken"));
        assertTrue(debugText().endsWith(", updateCredentials, " + ACCOUNT + ", authTokenType mail, loginOptions "
                + options));
    }

    @Test
    public void editPropertiesAsksTheAuthenticatorOfTheAccountType() {
        register(false);

        service.editProperties(answer, TYPE, false, APP_UID);

        Intent edit = answer.result.getParcelable("intent");
        assertEquals(TYPE, edit.getStringExtra("accountType"));
        assertTrue(debugText().endsWith(", editProperties, accountType " + TYPE));
    }

    @Test
    public void aFailedAuthenticatorCallIsError1() {
        register(false);
        authenticator.stop("process died");

        service.editProperties(answer, TYPE, false, APP_UID);

        assertEquals(1, answer.errorCode);
        assertNull(answer.result);
    }
}
