// Stand-in for the marketing SDK's initializer: it keeps what it was given, so a run can show it.
package setup;

import android.content.Context;

import com.moengage.core.MoEngage;

import model.IntegrationMeta;

public class InitializationHandler {

    public static final InitializationHandler instance = new InitializationHandler();

    public Context context;
    public MoEngage.Builder builder;
    public IntegrationMeta integrationMeta;
    public boolean isFromFlutterPlugin;

    public void initialize(Context context, MoEngage.Builder builder, IntegrationMeta integrationMeta,
            boolean isFromFlutterPlugin) {
        this.context = context;
        this.builder = builder;
        this.integrationMeta = integrationMeta;
        this.isFromFlutterPlugin = isFromFlutterPlugin;
    }

    @Override
    public String toString() {
        return builder == null ? "not initialized"
                : "appId=" + builder.appId + ", " + builder.notificationConfig + ", " + integrationMeta
                        + ", isFromFlutterPlugin=" + isFromFlutterPlugin;
    }
}
