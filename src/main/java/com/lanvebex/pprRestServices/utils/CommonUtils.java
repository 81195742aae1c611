package com.lanvebex.pprRestServices.utils;

/**
 * The process types, and their subtypes, in the server's type hierarchy.
 */
public final class CommonUtils {

    /**
     * getCreationType returns these names as well.
     */
    public static final String TRANSFORM = "Transform";
    public static final String PROVIDE = "Provide";
    public static final String CREATE_MATERIAL = "CreateMaterial";
    public static final String CREATE_ASSEMBLY = "CreateAssembly";

    private CommonUtils() {
    }

    /**
     * isKindOf means a subtype of Transform counts too.
     */
    public static boolean isProcessTransformType(WebServiceContext ctx, String typeName) {
        return ctx.getContext().isKindOf(typeName, TRANSFORM);
    }

    public static boolean isProcessProvideType(WebServiceContext ctx, String typeName) {
        return ctx.getContext().isKindOf(typeName, PROVIDE);
    }

    /**
     * Provide and CreateMaterial processes take no MfgItem children.
     */
    public static boolean isProcessLeaf(WebServiceContext ctx, String typeName) {
        // Subtypes of either type are also leaves.
        return isProcessProvideType(ctx, typeName) || ctx.getContext().isKindOf(typeName, CREATE_MATERIAL);
    }
}
