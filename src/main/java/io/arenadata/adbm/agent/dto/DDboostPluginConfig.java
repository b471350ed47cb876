/*
 * Binds the generic plugin configuration to DDboostPluginConfigOptions, so an executable path
 * travels with its typed options.
 */
package io.arenadata.adbm.agent.dto;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
public class DDboostPluginConfig extends PluginConfig<DDboostPluginConfigOptions> {
    /**
     * Hands both values straight to the parent, and equality also compares those parent fields.
     */
    public DDboostPluginConfig(String executablePath, DDboostPluginConfigOptions dDboostPluginConfigOptions) {
        super(executablePath, dDboostPluginConfigOptions);
    }
}
