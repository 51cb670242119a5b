package fc.syxaw.protocol;

/**
 * Stand-in for the file-synchronisation layer's answer to a request for new objects
 * (fc.syxaw.fs.FileTransfer.createObjects): the UIDs (hex) of the objects made.
 */
public class CreateResponse
{
  private final String[] objectIds;

  public CreateResponse(String[] objectIds)
  {
    this.objectIds = objectIds;
  }

  public final String[] getObjectIds()
  {
    return objectIds;
  }
}
