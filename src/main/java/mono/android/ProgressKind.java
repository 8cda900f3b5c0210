/*
 * Stages that the code reports to the host as setup progress events.
 */
package mono.android;

public enum ProgressKind { RETRIEVING_RENDERER_CONFIGURATION, INITIALIZING_CUSTOM_CONTROLS,
        CREATING_CONTEXT, FINISHED_CREATING_CONTEXT
}
