// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

import java.util.Vector;

/**
 * An ASN.1 value made of components.
 */
public abstract class ConstructedType extends ASN1Object {

  /** The components, as ASN1Objects. */
  protected Vector components_ = new Vector();

  /** Appends a component. */
  public void addComponent(ASN1Object component) {
    components_.addElement(component);
  }

  /** Returns the number of components. */
  public int countComponents() {
    return components_.size();
  }

  /** Returns the component at the index. */
  public ASN1Object getComponentAt(int index) {
    return (ASN1Object) components_.elementAt(index);
  }
}
