package mellevex.dotcom;

/** An object that is written to and read from the config text tree under the element name <tt>m_dcName</tt>. */
public abstract class DCSerializableObject {

  protected String m_dcName;

  /**
   * Adds this object's sub-elements to a field that already bears m_dcName.
   */
  protected abstract void dcSerialize(DCCompositeField field);

  protected abstract void dcDeserialize(DCCompositeField field) throws DCException;

  /** This object as a new element named <tt>m_dcName</tt>. */
  public DCField dcSerialize() {
    DCCompositeField field = new DCCompositeField(m_dcName);
    dcSerialize(field);
    return field;
  }

  /** The elements inside <tt>field</tt>; none for a text element. */
  protected static DCField[] getSubFieldsFrom(DCField field) {
    // An empty composite written with a newline inside reads back as a text element, so text
    // elements count as having no sub-elements.
    if (field instanceof DCCompositeField)
      return ((DCCompositeField) field).getSubFields();
    return new DCField[0];
  }

  /** The text of a text element, or null. */
  protected static String getValueFrom(DCField field) {
    return field instanceof DCSimpleField ? ((DCSimpleField) field).getValue() : null;
  }

  /** Creates the object of the class of this package that the element names, and reads it from the element. */
  protected static DCSerializableObject createDCSerializableObjectFrom(DCField field) throws DCException {
    DCSerializableObject object;
    try {
      // The element name must equal a simple class name in this package. The class needs a
      // no-argument constructor that this package can reach.
      Class<?> cls = Class.forName(DCSerializableObject.class.getPackage().getName() + "." + field.getName());
      object = (DCSerializableObject) cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new DCException("Unknown element <" + field.getName() + ">: " + e);
    }
    // A text element is read as an empty composite, so dcDeserialize sees no sub-elements instead
    // of failing.
    DCCompositeField composite = field instanceof DCCompositeField
        ? (DCCompositeField) field : new DCCompositeField(field.getName());
    object.dcDeserialize(composite);
    return object;
  }
}
