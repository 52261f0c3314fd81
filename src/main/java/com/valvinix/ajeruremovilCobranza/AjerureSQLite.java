/*
 * Keeps a local SQLite database for collections work: onCreate builds reference tables (MONEDA,
 * EMPRESA, IVA, CONFIGURACION, COBRADOR, VENDEDOR, CLIENTES, BANCO, the TIPO* tables, COTIZACION
 * and others) and transaction tables for COBRANZAS and the cheque, card, DEFINIDOS, credit note
 * and invoice rows tied to each one. Callers store data through the Insert methods. Each Insert
 * opens the writable database, which runs onCreate on a fresh install, binds every value as text
 * through valores, runs one INSERT and closes the handle. All but InsertTarjeta name no columns,
 * so their placeholder order and count are tied to the column order of the matching CREATE TABLE.
 * No method here reads rows back.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds no state beyond the two constants, so every instance built with any Context opens the same
 * database file through the framework helper.
 */
public class AjerureSQLite extends SQLiteOpenHelper {
	
	/****BASE DE DATOS*****/
	private static final String NOMBRE_BD = "AjerureDB";
	/**
	 * The framework compares this number with the one stored in the file. A fresh install runs
	 * onCreate. Raising it makes existing installs run onUpgrade instead, and that method is
	 * empty.
	 */
	private static final int VERSION_BD = 1;
	
	
	/**
	 * The null argument selects the default cursor factory. The constructor opens nothing; the
	 * file is created or opened only on the first getWritableDatabase call in an Insert method.
	 */
	public AjerureSQLite (Context context){
		super(context, NOMBRE_BD , null, VERSION_BD);
	}

	/**
	 * Runs only when the database file does not exist yet, and the framework wraps it in a
	 * transaction. The bracketed SQL Server style names are quoted identifiers to SQLite, and each
	 * declared type only sets the column's affinity: tinyint gives INTEGER; char and varchar give
	 * TEXT; numeric, bit, datetime and bolean give NUMERIC. Sizes such as (9, 0) or (5) are not
	 * enforced, so a 40-character value fits in [char](5). No table has a primary key or unique
	 * constraint, so a repeated code becomes a second row. The //n markers are zero-based column
	 * positions that the positional INSERTs rely on.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		////CREA LAS TABLAS
		
		///TABLA MONEDA
		String SSQL="CREATE TABLE [MONEDA](" +
				" [CODMONEDA] [numeric](9, 0) NOT NULL," + //0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMMONEDA] [char](5) ,"+//3
				"[DESMONEDA] [char](40) ,"+//4
				"[SIMBOLO] [char](3) ,"+ //5
				"[FECGRA] [datetime] ,"+//6
				"[PRIORIDAD] [tinyint] ,"+//7
				"[DECIMALES] [bit] )";//8
		//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		///TABLA CORREOS
		SSQL="CREATE TABLE [CORREOSDESTINATARIOS] ([EMAIL] VARCHAR(200))";		
		//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		

		///TABLA EMPRESA
		SSQL="CREATE TABLE [EMPRESA](" +
				"[CODEMPRESA] [numeric](9, 0) NOT NULL,"+ //0
				"[USUGRA] [numeric](9, 0) ,"+//1
				"[NOMFANTASIA] [char](80) ,"+//2
				"[NOMCONTRIBUYENTE] [char](80) ,"+ //3
				"[RUCCONTRIBUYENTE] [char](20) ,"+//4
				"[DESEMPRESA] [char](80) ,"+//5
				"[DIRECCION] [char](80) ,"+//6
				"[TELEFONO] [char](25) ,"+//7
				"[EMAIL] [char](50) ,"+//8
				"[NUMREGPATRONAL] [char](10) ,"+//9
				"[RETENTOR] [tinyint] ,"+//10
				"[NOMREPRESENTANTE] [char](80) ,"+//11
				"[RUCREPRESENTANTE] [char](20) ,"+//12
				"[FECGRA] [datetime] ,"+//13
				"[LOCALIDAD] [char](40) ,"+//14
				"[NUMREGISTRO] [char](10) )"; //15
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		///TABLA IVA
		SSQL="CREATE TABLE [IVA]("+
				"[CODIVA][numeric] (9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMIVA] [char](5) ,"+//3
				"[DESIVA] [char](35) ,"+//4
				"[PORCENTAJEIVA] [numeric](18, 5),"+//5
				"[COHEFICIENTE] [numeric](18, 5),"+//6
				"[PRIORIDAD] [tinyint],"+//7
				"[FECGRA] [datetime],"+//8
				"[CUENTADEBE] [numeric](25, 0),"+//9
				"[CUENTAHABER] [numeric](25, 0))";//10
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA CONFIGURACION
		SSQL="CREATE TABLE [CONFIGURACION]("+
				"[CODCONFIGURACION] [numeric](9, 0) NOT NULL," +//0
				"[FECGRA] [datetime] ,"+//1
				"[NUMSUCURSAL] [varchar](9, 0) ,"+//2
				"[PUNTOVENTA] [char](20) ,"+//3
				"[INICIOFACTURA] [char](20) ,"+//4
				"[DIRECCIONIP] [char](20) ,"+//5
				"[DIASLIMPIEZA] [numeric](9, 0) ,"+//6
				"[HORASINCROAUTO] [numeric](20, 0) ,"+//7
				"[FECHALIMPIEZA] [datetime] ,"+//8
				"[USUARIO] [char](20) ,"+//9
				"[PASSUSUARIO] [numeric](20) ,"+//10
				"[INSTANCIASQL] [char](80) ,"+//11
				"[USUARIOSQL] [char](80) ,"+//12
				"[PASSSQL] [numeric](20, 0) ,"+//13
				"[DESEMPRESA] [char](40) ,"+//14
				"[RUCCONTRIBUYENTE] [char](20) ,"+//15
				"[TELEFONO] [char](20) ,"+//16
				"[DIRECCION] [char](40) ,"+//17
				"[CODIGOSUCURSAL] [varchar](9,0) ,"+//18
				"[ESVENDEDOR] [bolean] ,"+//19
				"[ESCOBRADOR] [bolean] ,"+//20
				"[ACTIVADO_SERIAL] [tinyint] ,"+//21
				"[FECACTIVACION] [datetime] , "+//22
				"[IDSERIAL] [tinyint] ,"+//23
				"[NUMCOBRADOR] [char](20) ,"+//24
				"[TIMBRADO] [varchar] (25) ,"+//25
				"[VALIDEZ] [datetime] ,"+//26
				"[FECHASINCRO] [datetime])";//27
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		
		//TABLA COBRADOR
		SSQL="CREATE TABLE [COBRADOR]("+
				"[CODCOBRADOR] [numeric](9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMCOBRADOR] [char](5) ,"+//3
				"[USUARIO] [numeric](9, 0) ,"+//4
				"[DESCOBRADOR] [char](40) ,"+//5
				"[FECGRA] [datetime] )";//6
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA VENDEDOR
		SSQL="CREATE TABLE [VENDEDOR]("+
				"[CODVENDEDOR] [numeric](9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMVENDEDOR] [char](5) ,"+//3
				"[USUARIO] [numeric](9, 0) ,"+//4
				"[DESVENDEDOR] [char](40) ,"+//5
				"[FECGRA] [datetime] ,"+//6
				"[CODSUCURSALPERTENECE] [numeric](9, 0) ,"+//7
				"[CODSUPERVISOR] [numeric](18, 0) ,"+//8
				"[CEDULA] [char](30) ,"+//9
				"[PORCENCOMI] [numeric](18, 5) ,"+//10
				"[ESTADOVENDEDOR] [tinyint] ,"+//11
				"[TIENEDESCUENTO] [tinyint] )";	//12			
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA CLIENTES
		SSQL="CREATE TABLE [CLIENTES]("+
				"[CODCLIENTE] [numeric](18, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[CODPLANCUENTA] [numeric](25, 0) ,"+//3
				"[CODZONA] [numeric](9, 0) ,"+//4
				"[CODCOBRADOR] [numeric](9, 0) ,"+//5
				"[CODVENDEDOR] [numeric](9, 0) ,"+//6
				"[CODTIPOCLIENTE] [numeric](9, 0) ,"+//7
				"[NUMCLIENTE] [char](30) ,"+//8
				"[NOMBRE] [char](80) ,"+//9
				"[APELLIDO] [char](80) ,"+//10
				"[NUMCEDULA] [char](30) ,"+//11
				"[RUC] [char](20) ,"+//12
				"[DIRECCION] [char](80) ,"+//13
				"[TELEFONO] [char](40) ,"+//14
				"[CELULAR] [char](25) ,"+//15
				"[FAX] [char](25) ,"+//16
				"[EMAIL] [char](50) ,"+//17
				"[WEB] [char](150) ,"+//18
				"[LIMCREDITO] [numeric](18, 5) ,"+//19
				"[FECHAINGRESO] [datetime] ,"+//20
				"[FECGRA] [datetime] ,"+//21
				"[PORCENTAJE] [numeric](18, 5) ,"+//22				
				"[OBSERVACION] [varchar](3000) ,"+//23
				"[DIASVENCIMIENTO] [numeric](9, 0) ,"+//24
				"[CONDICIONVENTA] [char](100) ,"+//25
				"[DIRENVIO] [char](80) ,"+//26
				"[CLIENTEEXENTO] [tinyint] ,"+//27
				"[CODIGOCOMISION] [varchar](50) ,"+//28
				"[NUMEROTOL] [varchar](50) ,"+//29
				"[CODSUCURSAL] [numeric](9, 0) ,"+//30
				"[FECHANACIMIENTO] [datetime] ,"+//31
				"[CODEJECUTIVOCTA] [numeric](9, 0) ,"+//32
				"[CODCIRCUITO] [numeric](18, 0) ,"+//33
				"[CODLISTA] [numeric](9, 0) ,"+//34
				"[ESTADOCLIENTE] [tinyint] ,"+//35
				"[CODCIUDAD] [numeric](9, 0) ,"+//36				
				"[BARRIO] [char](80) ,"+//37
				"[CODCHOFER] [numeric](9, 0) ,"+//38
				"[CODRUTA] [numeric](9, 0) ,"+//39
				"[CODRUBROCLIENTE] [numeric](9, 0) ,"+//40
				"[TIPOCLIENTE] [tinyint] ,"+//41
				"[MAYORISTA] [tinyint] ,"+//42
				"[PUNTOCOBRANZA] [numeric](9, 0) ,"+//43
				"[GPS_LATITUD] [varchar](20) ,"+//44
				"[GPS_LONGITUD] [varchar](20) ,"+//45
				"[FECGRACENSO] [datetime] )";//46
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA TIPOCLIENTE
		SSQL="CREATE TABLE [TIPOCLIENTE]("+
				"[CODTIPOCLIENTE] [numeric](9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMTIPOCLIENTE] [char](5) ,"+//3
				"[DESTIPOCLIENTE] [char](40) ,"+//4
				"[FECGRA] [datetime] ,"+//5
				"[RUC] [varchar](30) ,"+//6
				"[DIRECCION] [varchar](80) ,"+//7
				"[TELEFONO] [varchar](40) )";
							
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA TIPONOTIFICACION
		SSQL="CREATE TABLE [TIPONOTIFICACION]("+
				"[CODTIPONOTIFICACION] [numeric](9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMTIPONOTIFICACION] [char](5) ,"+//3
				"[DESTIPONOTIFICACION] [char](100) ,"+//4
				"[FECGRA] [datetime] )";//5
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		
		
		//TABLA BANCO
		SSQL="CREATE TABLE [BANCO]("+
				"[CODBANCO] [numeric](9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMBANCO] [char](5) ,"+//3
				"[DESBANCO] [char](40) ,"+//4
				"[DIRECCION] [char](80) ,"+//5
				"[TELEFONO] [char](25) ,"+//6
				"[WEB] [char](150) ,"+//7
				"[EMAIL] [char](50) ,"+//8
				"[FECGRA] [datetime] )";//9
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA TIPOTARJETA
		SSQL="CREATE TABLE [TIPOTARJETA]("+
				"[CODTARJETA] [numeric](9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMTIPOTARJE] [char](5) ,"+//3
				"[DESTARJETA] [char](40) ,"+//4
				"[FECGRA] [datetime] )";//5
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA TIPOFORMACOBRO
		SSQL="CREATE TABLE [TIPOFORMACOBRO]("+
				"[CODFORCOBRO] [numeric](9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMFORCOBRO] [char](5) ,"+//3
				"[DESFORCOBRO] [char](40) ,"+//4
				"[FECGRA] [datetime] )";//5
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA TIPOCOMPROBANTE
		SSQL="CREATE TABLE [TIPOCOMPROBANTE]("+
				"[CODCOMPROBANTE] [numeric](9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[NUMTIPOCOMPRO] [char](5) ,"+//3
				"[DESCOMPROBANTE] [char](40) ,"+//4
				"[FECGRA] [datetime] )";//5
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA COTIZACION
		SSQL="CREATE TABLE [COTIZACION]("+
				"[FECHAMOVIMIENTO] [datetime] , " +//0
				"[CODMONEDA] [numeric](9, 0) NOT NULL," +//1
				"[CODUSUARIO] [numeric](9, 0) ,"+//2
				"[CODEMPRESA] [numeric](9, 0) ,"+//3
				"[FACTORVENTA] [numeric](18,5) ,"+//4
				"[FACTORCOBRO] [numeric](18,5) ,"+//5
				"[FECGRA] [datetime] )";//6
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA NUMERORECIBO
		SSQL="CREATE TABLE [NUMERORECIBO]("+
				"[CODCOBRADOR] [numeric](9, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[CODSUCURSAL] [numeric](9, 0) ,"+//3
				"[CODCOMPROBANTE] [numeric](9,0) ,"+//4
				"[RANGO1] [numeric](18,0) ,"+//5
				"[RANGO2] [numeric](18,0) ,"+//6
				"[ULTIMO] [numeric](18,0) ,"+//7
				"[FECGRA] [datetime] )";//8 
				
				
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA FacturaAfectada
		SSQL="CREATE TABLE [FACTURAAFECTADA]("+
				"[CODAFECTADA] [numeric](18, 0) NOT NULL," +//0
				"[CODUSUARIO] [numeric](9, 0) ,"+//1
				"[CODEMPRESA] [numeric](9, 0) ,"+//2
				"[CODCOBRANZA] [numeric](18, 0) ,"+//3
				"[CODMONEDA] [numeric](9,0) ,"+//4
				"[CODFORCOBRO] [numeric](9,0) ,"+//5
				"[CODNUMEROCUOTA] [numeric](18,0) ,"+//6
				"[CODVENTA] [numeric](18,0) ,"+//7
				"[IMPORTE] [numeric](18,5) ,"+//8
				"[FECGRA] [datetime] )";//9
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA FACTURACOBRAR
		SSQL="CREATE TABLE [FACTURACOBRAR]("+
		"[CODNUMEROCUOTA] [numeric](18, 0) NOT NULL," +//0
		"[CODUSUARIO] [numeric](9, 0) ,"+//1
		"[CODEMPRESA] [numeric](9, 0) ,"+//2
		"[CODVENTA] [numeric](18, 0) NOT NULL," +//3
		"[FECHAVCTO] [datetime] ,"+//4
		"[SALDOCUOTA] [numeric](18,5) ,"+//5
		"[IMPORTECUOTA] [numeric](18,5) ,"+//6
		"[FECGRA] [datetime] )";//7			
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA COBRANZAS
		SSQL="CREATE TABLE [COBRANZAS]("+
		"[CODCOBRANZA] [numeric](18, 0) NOT NULL," +//0
		"[CODUSUARIO] [numeric](9, 0) ,"+//1
		"[CODEMPRESA] [numeric](9, 0) ,"+//2
		"[CODSUCURSAL] [numeric](9, 0) ,"+//3
		"[CODMONEDA] [numeric](9, 0) ,"+//4
		"[MON_CODMONEDA] [numeric](9, 0) ,"+//5
		"[MONEDARECIBO] [numeric](9, 0) ,"+//6
		"[CODCOMPROBANTE] [numeric](9,0) ,"+//7
		"[CODCOBRADOR] [numeric](9,0) ,"+//8
		"[CODCLIENTE] [numeric](9,0) ,"+//9
		"[CODFORCOBRO] [numeric](9,0) NOT NULL," +//10
		"[NUMCOMPROBANTE] [char](20) ,"+//11
		"[TIPOCOBRO] [numeric](9, 0) ,"+//12
		"[IMPORTECOBRO] [numeric](18,5) ,"+//13
		"[SALDOCOBRO] [numeric](18,5) ,"+//14
		"[FECHACOBRO] [datetime] ,"+//15 
		"[TOTALDESCUENTO] [numeric](18, 5) ,"+//16
		"[COTIZACION1] [numeric](18, 5) ,"+//17 
		"[COTIZACION2] [numeric](18, 5) ,"+//18
		"[COTIZACION1MR] [numeric](18, 5) ,"+//19 
		"[COTIZACION2MR] [numeric](18, 5) ,"+//20
		"[FECGRA] [datetime] ,"+//21 
		"[VUELTOMR] [numeric](18,5) ,"+//22 
		"[FECHAPROCESO] [datetime] ,"+//23
		"[IMPORTERECIBO] [numeric](18,5) ,"+//24 
		"[SALDORECIBO] [numeric](18,5) ,"+//25
		"[GPS_LATITUD] [varchar](20) ,"+//26
		"[GPS_LONGITUD] [varchar](20) ,"+//27
		"[ENVIADO] [tinyint] NOT NULL DEFAULT ((0)),"+//28
		"[IMPRESO] [numeric](9,0) )";//29
						
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		
		
		//TABLA CHEQUERECIBIDO
		SSQL="CREATE TABLE [CHEQUERECIBIDO]("+
		"[NUMCHEQUE] [char](30) NOT NULL,"+ //0
		"[CODMONEDA] [numeric](9, 0) ,"+//1
		"[CODSUCURSAL] [numeric](9, 0) ,"+//2
		"[CODBANCO] [numeric](9,0) ,"+//3
		"[CODCOBRANZA] [numeric](9,0) ,"+//4
		"[COB_CODMONEDA] [numeric](9, 0) ,"+//5
		"[CODFORCOBRO] [numeric](9,0) NOT NULL,"+ //6
		"[CODESTADO] [numeric](9, 0) ,"+//7
		"[CODUSUARIO] [numeric](9, 0) ,"+//8
		"[CODEMPRESA] [numeric](9, 0) ,"+//9
		"[FECHAVCTO] [datetime] ,"+//10 
		"[IMPORTE] [numeric](18,5) ,"+//11 
		"[COTIZACION1] [numeric](18, 5) ,"+//12
		"[COTIZACION2] [numeric](18, 5) ,"+//13 
		"[FECGRA] [datetime] ,"+//14
		"[LIBRADOR] [char](60) ,"+//15 
		"[CODCREDITO] [numeric](18, 0) )";//16
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA TARJETA
		SSQL="CREATE TABLE [TARJETA]("+
		"[CODCOBRANZA] [numeric](18,0) NOT NULL,"+ //0
		"[CODMONEDA] [numeric](9, 0) NOT NULL,"+//1
		"[CODFORCOBRO] [numeric](9,0) NOT NULL,"+ //2
		"[CODTARJETA] [numeric](9, 0) ,"+//3
		"[NUMTARJETA] [numeric](9,0) ,"+//4
		"[IMPORTE] [numeric](18,5) ,"+//5
		"[ESTADO] [numeric](9,5) ,"+//6
		"[COTIZACION1] [numeric](18,5) ,"+//7
		"[COTIZACION2] [numeric](18,5) ,"+//8
		"[FECGRA] [datetime] )";//9

				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA DEFINIDOS
		SSQL="CREATE TABLE [DEFINIDOS]("+
		"[CODDEFINIDO] [numeric](18,0) NOT NULL,"+ //0
		"[CODCOBRANZA] [numeric](18, 0) NOT NULL,"+//1
		"[CODMONEDA] [numeric](9,0) NOT NULL,"+//2
		"[CODFORCOBRO] [numeric](9, 0) ,"+//3		
		"[DESDEFINIDO] [char](40) , "+//4
		"[IMPORTE] [numeric](18, 5) NOT NULL)";//5
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA NOTADECREDITO
		SSQL="CREATE TABLE [NOTACREDITO]("+
		"[CODCOBRANZA] [numeric](18,0) NOT NULL,"+ //0
		"[CODMONEDA] [numeric](9) NOT NULL,"+//1
		"[CODFORCOBRO] [numeric](9,0) NOT NULL,"+//2
		"[CODCOMPROBANTE] [numeric](9, 0) ,"+//3		
		"[NUMNOTACREDITO] [char](20) ,"+//4
		"[IMPORTE] [numeric](18, 5) ,"+//5
		"[ESTADO] [tinyint] , "+//6
		"[CODMONEDANC] [numeric](9) , "+//7
		"[COTIZACION1] [numeric](18,5) ,"+//8
		"[COTIZACION2] [numeric](18,5) )";//9
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//NOTIFICACIONCOBRANZA
		SSQL="CREATE TABLE [NOTIFICACIONCOBRANZA]("+
		"[CODNOTIFICACION] [numeric](9, 0) NOT NULL,"+ //0
		"[CODTIPONOTIFICACION] [numeric](9, 0) NOT NULL,"+//1
		"[CODCOBRADOR] [numeric](9, 0) NOT NULL,"+//2
		"[CODCLIENTE] [numeric](18, 0) NOT NULL," + //3
		"[CODUSUARIO] [numeric](9, 0) ,"+//4
		"[CODEMPRESA] [numeric](9, 0) ,"+//5 				
		"[GPS_LATITUD] [char](20) ,"+//6
		"[GPS_LONGITUD] [char](20) ,"+//7
		"[FECGRA] [datetime] ," + //8
		"[ENVIADO] [tinyint] NOT NULL DEFAULT ((0)),"+//9
		"[FECHANOTIFICACION] [datetime] )";//10
		
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA VENTAS
		SSQL="CREATE TABLE [VENTAS]("+
		"[CODVENTA] [numeric](9, 0) NOT NULL,"+ //0
		"[NUMVENTA] [CHAR](20) NOT NULL,"+//1
		"[CODCLIENTE] [numeric](9, 0) NOT NULL,"+//2
		"[CODMONEDA] [numeric](9, 0) NOT NULL,"+//3
		"[TOTAL] [numeric](18, 5) ,"+//4
		"[FECGRA] [datetime] )";//5
		
		
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA CAJACREDITO
		SSQL="CREATE TABLE [CAJAFACTURASCREDITO]("+
		"[CODFACTURACREDITO] [numeric](9, 0) NOT NULL,"+ //0  
		"[CODCOBRANZA] [numeric](9, 0) NOT NULL,"+//1
		"[MON_CODMONEDA] [numeric](9, 0) NOT NULL,"+//2
		"[CODFORCOBRO] [numeric](9, 0) )";//3 		
		
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA PRODUCTOS
		SSQL="CREATE TABLE [PRODUCTOS]("+
		"[CODPRODUCTO] [numeric](9, 0) NOT NULL,"+ //0
		"[CODIGOBARRA] [char](30) ,"+//1
		"[DESPRODUCTO] [char](80) )";//2
		
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		//TABLA PRODUCTOSUCURSAL
		SSQL="CREATE TABLE [PRODUCTOSUCURSAL]("+
		"[CODPRODUCTO] [numeric](9, 0) NOT NULL,"+ //0
		"[CANTIDAD] [numeric](18, 5) )";//1
		
				//Ejecutamos la sentencia SQL 
		db.execSQL(SSQL);
		
		
		
	}

	/**
	 * Left empty, so after a version bump existing devices keep their old tables, while new
	 * installs get whatever onCreate declares. Any column added in onCreate reaches only new
	 * installs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	
	/**
	 * Convierte cada valor a texto para enlazarlo en la sentencia; null queda como "null".
	 */
	private static Object[] valores(String... campos) {
		// The output has one slot per argument in the same order, and an empty argument list gives
		// an empty array.
		Object[] resultado = new Object[campos.length];
		for (int i = 0; i < campos.length; i++) {
			// The String argument picks the Object overload, so for ("5", null) the result is
			// {"5", "null"}. Bound to a NUMERIC column, "5" is stored as the integer 5. "null" is
			// not a well-formed number, so it stays as text and satisfies NOT NULL constraints.
			resultado[i] = String.valueOf(campos[i]);
		}
		// The array order is the order in which execSQL fills the ? placeholders, left to right.
		return resultado;
	}
	
	
	/************************
	 * TABLA COBRANZA CABECERA.
	 * @param CODCOBRANZA
	 * @param CODUSUARIO
	 * @param CODEMPRESA
	 * @param CODSUCURSAL
	 * @param CODMONEDA
	 * @param MON_CODMONEDA
	 * @param MONEDARECIBO
	 * @param CODCOMPROBANTE
	 * @param CODCOBRADOR
	 * @param CODCLIENTE
	 * @param CODFORCOBRO
	 * @param NUMCOMPROBANTE
	 * @param TIPOCOBRO
	 * @param IMPORTECOBRO
	 * @param SALDOCOBRO
	 * @param FECHACOBRO
	 * @param TOTALDESCUENTO
	 * @param COTIZACION1
	 * @param COTIZACION2
	 * @param COTIZACION1MR
	 * @param COTIZACION2MR
	 * @param FECGRA
	 * @param VUELTOMR
	 * @param FECHAPROCESO
	 * @param IMPORTERECIBO
	 * @param SALDORECIBO
	 */
	public void InsertCobranzaCab(
			String CODCOBRANZA,
			String CODUSUARIO,
			String CODEMPRESA,
			String CODSUCURSAL,
			String CODMONEDA,
			String MON_CODMONEDA,
			String MONEDARECIBO,
			String CODCOMPROBANTE,
			String CODCOBRADOR,
			String CODCLIENTE,
			String CODFORCOBRO,
			String NUMCOMPROBANTE,
			String TIPOCOBRO,
			String IMPORTECOBRO,
			String SALDOCOBRO,
			String FECHACOBRO,
			String TOTALDESCUENTO,
			String COTIZACION1,
			String COTIZACION2,
			String COTIZACION1MR,
			String COTIZACION2MR,
			String FECGRA,
			String VUELTOMR,
			String FECHAPROCESO,
			String IMPORTERECIBO,
			String SALDORECIBO,
			String GPS_LATITUD,
			String GPS_LONGITUD, 
			String ENVIADO,
			String IMPRESO)
			{
		// On first use this creates the file and runs onCreate before returning, so COBRANZAS
		// exists before the insert below.
		SQLiteDatabase bd = getWritableDatabase();
	    // When no database comes back, the receipt is dropped without any exception or return
	    // value telling the caller.
	    if (bd != null){
	    	// The thirty placeholders fill COBRANZAS columns 0 to 29 in declared order, so the
	    	// argument list must follow that order exactly. For example, FECGRA is column 21 and
	    	// ENVIADO is column 28. Because ENVIADO is always supplied, its DEFAULT 0 never
	    	// applies, and a null ENVIADO is stored as the text "null". Any SQLException, such as
	    	// a mismatch between placeholders and columns, goes to the caller.
	    	bd.execSQL("INSERT INTO COBRANZAS VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", valores(
	    	CODCOBRANZA,
			CODUSUARIO,
			CODEMPRESA,
			CODSUCURSAL,
			CODMONEDA,
			MON_CODMONEDA,
			MONEDARECIBO,
			CODCOMPROBANTE,
			CODCOBRADOR,
			CODCLIENTE,
			CODFORCOBRO,
			NUMCOMPROBANTE,
			TIPOCOBRO,
			IMPORTECOBRO,
			SALDOCOBRO,
			FECHACOBRO,
			TOTALDESCUENTO,
			COTIZACION1,
			COTIZACION2,
			COTIZACION1MR,
			COTIZACION2MR,
			FECGRA,
			VUELTOMR,
			FECHAPROCESO,
			IMPORTERECIBO,
			SALDORECIBO,
			GPS_LATITUD,
			GPS_LONGITUD,
			ENVIADO,
			IMPRESO));
	    	// The handle is closed after every single insert, and the next Insert call reopens it.
	    	// Each execSQL commits on its own. A receipt written as a COBRANZAS row plus cheque,
	    	// card or invoice rows is therefore several separate commits, and a failure partway
	    	// leaves the earlier rows stored.
	    	bd.close();
	    }
	}
	
	
	/************************
	 * TABLA CHEQUERECIBIDO.
	 * @param NUMCHEQUE
	 * @param CODMONEDA
	 * @param CODSUCURSAL
	 * @param CODBANCO
	 * @param CODCOBRNAZA
	 * @param COB_CODMONEDA
	 * @param CODFORCOBRO
	 * @param CODESTADO
	 * @param CODUSUARIO
	 * @param CODEMPRESA
	 * @param FECHAVCTO
	 * @param IMPORTE
	 * @param COTIZACION1
	 * @param COTIZACION2
	 * @param FECGRA
	 * @param LIBRADOR
	 * @param CODCREDITO
	 */
	public void InsertChequeRecibido(
									String NUMCHEQUE, 
									String CODMONEDA, 
									String CODSUCURSAL, 
									String CODBANCO, 
									String CODCOBRNAZA,
									String COB_CODMONEDA,
									String CODFORCOBRO,
									String CODESTADO,
									String CODUSUARIO,
									String CODEMPRESA,
									String FECHAVCTO, 
									String IMPORTE, 
									String COTIZACION1,
									String COTIZACION2,
									String FECGRA, 
									String LIBRADOR,
									String CODCREDITO
									)
			{
		// Opens the database, creating tables first on a fresh install, in the same way as
		// InsertCobranzaCab.
		SQLiteDatabase bd = getWritableDatabase();
	    if (bd != null){
	    	// The seventeen placeholders match CHEQUERECIBIDO columns 0 to 16. CODCOBRNAZA fills
	    	// the CODCOBRANZA column at position 4, and COB_CODMONEDA fills position 5. Because
	    	// values are bound and not spliced into the SQL text, a LIBRADOR containing an
	    	// apostrophe is stored as typed.
	    	bd.execSQL("INSERT INTO CHEQUERECIBIDO VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", valores(
	    	NUMCHEQUE,
			CODMONEDA,
			CODSUCURSAL,
			CODBANCO,
			CODCOBRNAZA,
			COB_CODMONEDA,
			CODFORCOBRO,
			CODESTADO,
			CODUSUARIO,
			CODEMPRESA,
			FECHAVCTO,
			IMPORTE,
			COTIZACION1,
			COTIZACION2,
			FECGRA,
			LIBRADOR,
			CODCREDITO));
	    	// Closing here means the next insert for the same receipt opens a fresh handle.
	    	bd.close();
	    }
	}
	
	
	/************************************************
	 * TABLA DEFINIDOS.
	 * @param CODDEFINIDO
	 * @param CODCOBRANZA
	 * @param CODMONEDA
	 * @param CODFORCOBRO
	 * @param DESDEFINIDO
	 * @param IMPORTE
	 */
	public void InsertDefinido(
    							String CODDEFINIDO,
    					    	String CODCOBRANZA,
    					    	String CODMONEDA,
    					    	String CODFORCOBRO,
    					    	String DESDEFINIDO,
    					    	String IMPORTE	
    					    )
			{
		// Each call is independent, so several DEFINIDOS rows for one receipt take one open and
		// close each.
		SQLiteDatabase bd = getWritableDatabase();
	    if (bd != null){
	    	// The six placeholders match DEFINIDOS columns 0 to 5. CODDEFINIDO, CODCOBRANZA,
	    	// CODMONEDA and IMPORTE are declared NOT NULL, but a null argument reaches them as the
	    	// text "null" and is accepted. An IMPORTE such as "2500.75" gets NUMERIC affinity and
	    	// is stored as the real 2500.75.
	    	bd.execSQL("INSERT INTO DEFINIDOS VALUES(?,?,?,?,?,?)", valores(
	    			CODDEFINIDO,
	    			CODCOBRANZA,
					CODMONEDA,
					CODFORCOBRO,
					DESDEFINIDO,
					IMPORTE));
	    	// Releases the handle opened above.
	    	bd.close();
	    }
	}
	
	
	/*******************************************
	 * TABLA TARJETA.
	 * @param CODCOBRANZA
	 * @param CODMONEDA
	 * @param CODFORCOBRO
	 * @param CODTARJETA
	 * @param NUMTARJETA
	 * @param IMPORTE
	 * @param ESTADO
	 * @param CODMONEDATAR
	 * @param COTIZACION1
	 * @param COTIZACION2
	 */
	public void InsertTarjeta(
    						String CODCOBRANZA,
    				    	String CODMONEDA,
    				    	String CODFORCOBRO,
    				    	String CODTARJETA,
    				    	String NUMTARJETA,
    				    	String IMPORTE,
    				    	String ESTADO,
    				    	String CODMONEDATAR,
    				    	String COTIZACION1,
    				    	String COTIZACION2
    				    )
			{
		// This is the only insert with an explicit column list. Its placeholder count therefore
		// depends on that list and not on how many columns TARJETA has. Any column missing from
		// the list is written as NULL, because no TARJETA column declares a default.
		SQLiteDatabase bd = getWritableDatabase();
	    // A null handle skips the insert silently, as in the other methods.
	    if (bd != null){
	    	// The local TARJETA has no CODMONEDATAR column, so CODMONEDATAR is not stored; the
	    	// resend takes CODMONEDA for it. FECGRA stays empty.
	    	bd.execSQL("INSERT INTO TARJETA (CODCOBRANZA, CODMONEDA, CODFORCOBRO, CODTARJETA, NUMTARJETA, IMPORTE, ESTADO, COTIZACION1, COTIZACION2) VALUES(?,?,?,?,?,?,?,?,?)", valores(
	    			CODCOBRANZA,
					CODMONEDA,
					CODFORCOBRO,
					CODTARJETA,
					NUMTARJETA,
					IMPORTE,
					ESTADO,
					COTIZACION1,
					COTIZACION2));
	    	// Same close-per-call pattern as the other inserts.
	    	bd.close();
	    }
	}
	
	
	/***********************************************************************************
	 * TABLA NOTACREDITO.
	 * @param CODCOBRANZA
	 * @param CODMONEDA
	 * @param CODFORCOBRO
	 * @param CODCOMPROBANTE
	 * @param NUMNOTACREDITO
	 * @param IMPORTE
	 * @param ESTADO
	 * @param CODMONEDANC
	 * @param COTIZACION1
	 * @param COTIZACION2
	 */
	public void InsertNotaCredito(
								String CODCOBRANZA,
					    	    String CODMONEDA,
					   		    String CODFORCOBRO,
					   		    String CODCOMPROBANTE,
					   		    String NUMNOTACREDITO,
					   		    String IMPORTE,
					   		    String ESTADO,
					   		    String CODMONEDANC,
					   		    String COTIZACION1,
					   		    String COTIZACION2
					   		 )
			{
		// Opens the database, with onCreate running first on a fresh install.
		SQLiteDatabase bd = getWritableDatabase();
	    if (bd != null){
	    	// The ten placeholders fill NOTACREDITO columns 0 to 9. CODMONEDA at position 1 and
	    	// CODMONEDANC at position 7 are separate columns, so swapping those two arguments
	    	// stores the currencies in each other's place without any error. ESTADO is tinyint,
	    	// giving INTEGER affinity, so "1" is stored as the integer 1.
	    	bd.execSQL("INSERT INTO NOTACREDITO VALUES(?,?,?,?,?,?,?,?,?,?)", valores(
	    			CODCOBRANZA,
	    			CODMONEDA,
	    			CODFORCOBRO,
	    			CODCOMPROBANTE,
					NUMNOTACREDITO,
					IMPORTE,
					ESTADO,
					CODMONEDANC,
					COTIZACION1,
					COTIZACION2));
	    	// Releases the handle opened above; nothing is kept open between calls.
	    	bd.close();
	    }
	}
	
	
	/*************************************************************************************
	 * TABLA FACTURAAFECTADA.
	 * @param CODAFECTADA
	 * @param CODUSUARIO
	 * @param CODEMPRESA
	 * @param CODCOBRANZA
	 * @param CODMONEDA
	 * @param CODFORCOBRO
	 * @param CODNUMEROCUOTA
	 * @param CODVENTA
	 * @param IMPORTE
	 * @param FECGRA
	 */
	public void InsertFacturaAfectada(
			   							String CODAFECTADA,
			   					    	String CODUSUARIO,
			   					    	String CODEMPRESA,
			   					    	String CODCOBRANZA,
			   					    	String CODMONEDA,
			   					    	String CODFORCOBRO,
			   					    	String CODNUMEROCUOTA,
			   					    	String CODVENTA,
			   					    	String IMPORTE,
			   					    	String FECGRA
			   					   )
	{
		// Opens the database, with onCreate running first on a fresh install.
		SQLiteDatabase bd = getWritableDatabase();
	    if (bd != null){
	    	// The ten placeholders fill FACTURAAFECTADA columns 0 to 9. CODNUMEROCUOTA and
	    	// CODVENTA hold the same kind of codes as the FACTURACOBRAR columns of those names,
	    	// but no foreign key links them, so nothing checks that the installment exists. The
	    	// (18,5) on IMPORTE does not round: "100.123456" is stored as the real 100.123456.
	    	bd.execSQL("INSERT INTO FACTURAAFECTADA VALUES(?,?,?,?,?,?,?,?,?,?)", valores(
	    			CODAFECTADA,
	    			CODUSUARIO,
					CODEMPRESA,
					CODCOBRANZA,
					CODMONEDA,
					CODFORCOBRO,
					CODNUMEROCUOTA,
					CODVENTA,
					IMPORTE,
					FECGRA));
	    	// Closed after the single insert, like every other Insert method here.
	    	bd.close();
	    }
	 
	}
	
	
	/*****************************************************************************************
	 * TABLA FACTURASCREDITO.
	 * @param CODFACTURACREDITO
	 * @param CODCOBRANZA
	 * @param MON_CODMONEDA
	 * @param CODFORCOBRO
	 */
	public void InsertCajaCredito(String CODFACTURACREDITO, String CODCOBRANZA, String MON_CODMONEDA, String CODFORCOBRO)
	{
		// Opens the database, with onCreate running first on a fresh install.
		SQLiteDatabase bd = getWritableDatabase();
	    if (bd != null){
	    	// The four placeholders match CAJAFACTURASCREDITO columns 0 to 3 in order. The first
	    	// three columns are NOT NULL, but a null argument reaches them as the text "null" and
	    	// is stored.
	    	bd.execSQL("INSERT INTO CAJAFACTURASCREDITO VALUES(?,?,?,?)", valores(
	    			CODFACTURACREDITO,
	    			CODCOBRANZA,
					MON_CODMONEDA,
					CODFORCOBRO));
	    	// Closes the handle; the next caller reopens it through getWritableDatabase.
	    	bd.close();
	    }
	 
	}
}
