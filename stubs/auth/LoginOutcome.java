// Stand-in for the login SDK's login result: an error message, or cancelled, or an access token.
package auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a login result as error text, a cancelled flag and a token, and parcels them in the same
 * order that CREATOR reads them back.
 */
public class LoginOutcome implements Parcelable {

    private final String error;
    private final boolean cancelled;
    private final String accessToken;

    public LoginOutcome(String error, boolean cancelled, String accessToken) {
        this.error = error;
        this.cancelled = cancelled;
        this.accessToken = accessToken;
    }

    public String getError() {
        return error;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(error);
        dest.writeInt(cancelled ? 1 : 0);
        dest.writeString(accessToken);
    }

    public static final Creator<LoginOutcome> CREATOR = new Creator<LoginOutcome>() {
        @Override
        public LoginOutcome createFromParcel(Parcel in) {
            return new LoginOutcome(in.readString(), in.readInt() != 0, in.readString());
        }

        @Override
        public LoginOutcome[] newArray(int size) {
            return new LoginOutcome[size];
        }
    };
}
