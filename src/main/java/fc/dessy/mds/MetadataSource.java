package fc.dessy.mds;

/**
 * MetadataSource is an abstract layer representing the source of
 * metadata information.
 */
public interface MetadataSource {
    /**
     * Brings the source's metadata up to date. An implementation may do nothing.
     */
    void refresh();
}
