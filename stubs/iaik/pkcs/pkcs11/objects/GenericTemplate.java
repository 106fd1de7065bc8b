// Replaces the absent PKCS#11 wrapper API for this project: a free-form attribute template.
package iaik.pkcs.pkcs11.objects;

import java.util.Enumeration;

/**
 * A template made of whatever attributes are added to it.
 */
public class GenericTemplate extends Object {

  /** Creates an empty template (no attribute present). */
  public GenericTemplate() {
  }

  /** Adds the attribute, replacing one of the same type. */
  public void addAttribute(Attribute attribute) {
    putAttribute(attribute);
  }

  /** Adds copies of all present attributes of the object, replacing those of the same type. */
  public void addAllPresentAttributes(Object object) {
    for (Enumeration e = object.attributeTable_.elements(); e.hasMoreElements();) {
      Attribute attribute = (Attribute) e.nextElement();
      if (attribute.isPresent()) {
        putAttribute((Attribute) attribute.clone());
      }
    }
  }

}
