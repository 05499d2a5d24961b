/*
 * Installs CustomWebViewClient's entry point into the singleton component so that
 * EntryPointAccessors can cast the component to it.
 */
package se.zenlevik.vardnadshavare;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;

@OriginatingElement(
    topLevelClass = CustomWebViewClient.class
)
@InstallIn(SingletonComponent.class)
public interface HiltWrapper_CustomWebViewClient_CustomWebViewClientEntryPoint extends CustomWebViewClient.CustomWebViewClientEntryPoint {
}
