package iaik.apps.util;

import java.awt.Insets;

/**
 * GridBagConstraints with a constructor that sets all fields at once.
 */
public class GridBagConstraints2 extends java.awt.GridBagConstraints
{
  /**
   * Creates constraints with the given values of the fields of the same names.
   */
  public GridBagConstraints2(int gridx, int gridy, int gridwidth, int gridheight,
                             double weightx, double weighty, int anchor, int fill,
                             Insets insets, int ipadx, int ipady)
  {
    // The argument order is that of the full GridBagConstraints constructor; a wrong order would
    // silently swap grid positions and weights.
    super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
  }
}
