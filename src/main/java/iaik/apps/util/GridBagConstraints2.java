/*
 * Subclass of the AWT GridBagConstraints whose only constructor passes all eleven layout values
 * straight to the full superclass constructor, so a constraint object is built in one expression.
 */
package iaik.apps.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * A GridBagConstraints set up in one constructor call.
 */
public class GridBagConstraints2 extends GridBagConstraints
{

  public GridBagConstraints2(int gridx, int gridy, int gridwidth, int gridheight,
                             double weightx, double weighty, int anchor, int fill,
                             Insets insets, int ipadx, int ipady)
  {
    super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
  }

}
