/*
 * One storage id with a success flag and a message; when built empty, the primitives default to 0
 * and false.
 */
package io.arenadata.adbm.common.model.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VerifyStoragesAccessResult {
    private int storageId;
    private boolean success;
    private String message;
}
