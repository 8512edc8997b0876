/*
 * One ref change in a push payload, built by ConvertUtils.convertToChangesDto. The hashes come
 * from the RefChange, and type holds its enum name, such as UPDATE.
 */
package models;

public class ChangeDto {

    private final RefDto ref;
    private final String refId;
    private final String fromHash;
    private final String toHash;
    private final String type;

    public ChangeDto(RefDto ref, String refId, String fromHash, String toHash, String type) {
        this.ref = ref;
        this.refId = refId;
        this.fromHash = fromHash;
        this.toHash = toHash;
        this.type = type;
    }
}
