package at.gv.egovernment.moa.sig.tsl.gen;

// The trust list's list of extensions of a service, kept in the sExt BLOB column of DigitalIdContext.
public class ExtensionsListType {
}
