/*
 * Mutable holder for one download: its id, location, raw hash, verification result and the local
 * file of the imported TSL. Each field is null until its setter is called.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import java.io.File;
import java.net.URL;

public class DownloadDigestVerify {
  private Number dldId = null;
  
  private URL dldLoc = null;
  
  private byte[] rawHash_;
  
  /**
   * Declared as Boolean, so null is a possible state beside true and false.
   */
  private Boolean verified = null;
  
  private File importedTsl;

  public Number getDldId() {
    return dldId;
  }

  public URL getDldLoc() {
    return dldLoc;
  }

  /**
   * Returns the stored array itself, so changes made by a caller show up here.
   */
  public byte[] getRawHash_() {
    return rawHash_;
  }

  public Boolean getVerified() {
    return verified;
  }

  public File getImportedTsl() {
    return importedTsl;
  }

  public void setDldId(Number dldId) {
    this.dldId = dldId;
  }

  public void setDldLoc(URL dldLoc) {
    this.dldLoc = dldLoc;
  }

  public void setRawHash_(byte[] rawHash_) {
    this.rawHash_ = rawHash_;
  }

  public void setVerified(Boolean verified) {
    this.verified = verified;
  }

  public void setImportedTsl(File importedTsl) {
    this.importedTsl = importedTsl;
  }

  

}
