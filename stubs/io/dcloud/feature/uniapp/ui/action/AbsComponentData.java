// Stand-in for the uni-app SDK, which no registry serves: only the members that the plug-ins and their host call.
package io.dcloud.feature.uniapp.ui.action;

/** The data a component is created from. */
public class AbsComponentData {
}
