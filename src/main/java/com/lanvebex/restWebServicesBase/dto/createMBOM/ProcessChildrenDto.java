/*
 * Has no fields; ISpace3dRequestor.processChildren takes it as input.
 */
package com.lanvebex.restWebServicesBase.dto.createMBOM;

public class ProcessChildrenDto {
}
