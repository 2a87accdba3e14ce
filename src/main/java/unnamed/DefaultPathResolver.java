/*
 * Resolves local file paths by returning them unchanged. Every variant funnels through resolve
 * into resolveWithOperation with operation 1, which returns its path argument as is and ignores
 * the options. The Defaults variants supply AccessConfig.DEFAULT.
 */
package unnamed;

import java.io.File;

public final class DefaultPathResolver implements PathResolver {

    @Override
    public final String resolveInDirectory(File fileDirectory, String fileName,
            AccessConfig options) {
        return this.resolve(new File(fileDirectory, fileName).getPath(), options);
    }

    @Override
    public final String resolveWithOperation(String localFileLocation, AccessConfig options,
            int operation) {
        return localFileLocation;
    }

    @Override
    public final String resolve(String localFileLocation, AccessConfig options) {
        return this.resolveWithOperation(localFileLocation, options, 1);
    }

    @Override
    public final String resolveInDirectoryWithDefaults(File fileDirectory, String fileName) {
        return this.resolveInDirectory(fileDirectory, fileName, AccessConfig.DEFAULT);
    }

    @Override
    public final String resolveWithDefaults(String localFileLocation) {
        return this.resolve(localFileLocation, AccessConfig.DEFAULT);
    }
}
