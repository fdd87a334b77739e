/* Stand-in for Hop GUI's desktop resource holder, which no registry serves: one GuiResource. */
package org.apache.hop.ui.core.gui;

import org.apache.hop.ui.hopgui.ISingletonProvider;

public class GuiResourceImpl implements ISingletonProvider {
  private GuiResource instance;

  @Override
  public synchronized Object getInstanceInternal() {
    if (instance == null) instance = new GuiResource();
    return instance;
  }
}
