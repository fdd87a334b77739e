/*
 * Stand-in for Hop GUI's desktop implementation, which no registry serves: gives the one HopGui
 * that BaseTransformDialog asks for.
 */
package org.apache.hop.ui.hopgui;

public class HopGuiImpl implements ISingletonProvider {
  private HopGui instance;

  @Override
  public synchronized Object getInstanceInternal() {
    if (instance == null) instance = new HopGui();
    return instance;
  }
}
