package facebook.login;

/**
 * Starts the login screen; its result comes back under requestCode.
 */
class LoginLauncher {

    static final int requestCode = 0xFACE;
}
