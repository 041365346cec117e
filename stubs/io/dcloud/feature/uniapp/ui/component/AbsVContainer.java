// Stand-in for the uni-app SDK, which no registry serves: only the members that the plug-ins and their host call.
package io.dcloud.feature.uniapp.ui.component;

/** The container a component is created in. */
public class AbsVContainer {
}
