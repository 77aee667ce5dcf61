/*
 * Stand-in for the ERP platform's data types of table fields; a TableField's type attribute
 * "<X>" is Type<X>.
 */
package dravedor.erp.gotmodel.datatype;

public enum DravedorDataType {
	TypeString, TypeInteger, TypeReal, TypeDate, TypeTime, TypeDateTime, TypeEnum, TypeComponent
}
