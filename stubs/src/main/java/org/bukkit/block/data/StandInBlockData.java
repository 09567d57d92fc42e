// Stand-in for the Paper server: the block data that the stand-in world stores.
package org.bukkit.block.data;

import org.bukkit.Material;

public record StandInBlockData(Material getMaterial) implements BlockData {
    public static BlockData of(Material material, Rail.Shape shape, boolean powered) {
        return switch (material) {
            // Detector rails get no power state here, though Paper's detector rail data is
            // Powerable.
            case RAIL, DETECTOR_RAIL -> new RailData(material, shape);
            case POWERED_RAIL, ACTIVATOR_RAIL -> new PoweredRailData(material, shape, powered);
            default -> new StandInBlockData(material);
        };
    }

    record RailData(Material getMaterial, Rail.Shape getShape) implements Rail {
    }

    record PoweredRailData(Material getMaterial, Rail.Shape getShape, boolean isPowered) implements Rail, Powerable {
    }
}
