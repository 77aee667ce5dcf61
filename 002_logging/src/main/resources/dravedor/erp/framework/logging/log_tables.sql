-- 平台日志表：表名与日志记录类同名，列名与其setter同名（去掉set）

CREATE TABLE IF NOT EXISTS Log_ServiceDispatcher (
    ServerStartId VARCHAR(255),
    DataArea VARCHAR(255),
    UserId VARCHAR(255),
    UserName VARCHAR(255),
    ClientSessionId VARCHAR(255),
    RequestUUID VARCHAR(255),
    StartDateTime VARCHAR(255),
    StartDate DATE,
    StartTime TIME,
    EndDateTime VARCHAR(255),
    EndDate DATE,
    EndTime TIME,
    Duration DECIMAL(20,3),
    ClassQualifieldName VARCHAR(255),
    MethodSignature VARCHAR(2000),
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_DravedorForm (
    ServerStartId VARCHAR(255),
    DataArea VARCHAR(255),
    UserId VARCHAR(255),
    UserName VARCHAR(255),
    ClientSessionId VARCHAR(255),
    RequestUUID VARCHAR(255),
    OperationId VARCHAR(255),
    OperationName VARCHAR(255),
    OperationDateTime VARCHAR(255),
    OperationDate DATE,
    OperationTime TIME,
    FormId VARCHAR(255),
    FormName VARCHAR(255),
    FormLabel VARCHAR(255),
    FormDataSourceName VARCHAR(255),
    TableId VARCHAR(255),
    TableName VARCHAR(255),
    TableLabel VARCHAR(255),
    TableFieldId VARCHAR(255),
    TableFieldName VARCHAR(255),
    TableFieldLabel VARCHAR(255),
    TableFieldComponent BOOLEAN,
    FormItemName VARCHAR(255),
    FormItemLabel VARCHAR(255),
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_ClientOverTimeFrame (
    ServerStartId VARCHAR(255),
    DataArea VARCHAR(255),
    UserId VARCHAR(255),
    UserName VARCHAR(255),
    ClientSessionId VARCHAR(255),
    StartDateTime VARCHAR(255),
    StartDate DATE,
    StartTime TIME,
    Duration DECIMAL(20,3),
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_ClientNetworkRequest (
    ServerStartId VARCHAR(255),
    DataArea VARCHAR(255),
    UserId VARCHAR(255),
    UserName VARCHAR(255),
    ClientSessionId VARCHAR(255),
    RequestUUID VARCHAR(255),
    StartDateTime VARCHAR(255),
    StartDate DATE,
    StartTime TIME,
    EndDateTime VARCHAR(255),
    EndDate DATE,
    EndTime TIME,
    Duration DECIMAL(20,3),
    Type VARCHAR(255),
    ClassName VARCHAR(255),
    MethodSignature VARCHAR(2000),
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_ClientNetworkError (
    ServerStartId VARCHAR(255),
    DataArea VARCHAR(255),
    UserId VARCHAR(255),
    UserName VARCHAR(255),
    ClientSessionId VARCHAR(255),
    RequestUUID VARCHAR(255),
    StartDateTime VARCHAR(255),
    StartDate DATE,
    StartTime TIME,
    EndDateTime VARCHAR(255),
    EndDate DATE,
    EndTime TIME,
    Duration DECIMAL(20,3),
    Type VARCHAR(255),
    ClassName VARCHAR(255),
    MethodSignature VARCHAR(2000),
    ReadyState VARCHAR(255),
    HttpStatus VARCHAR(255),
    StatusText VARCHAR(255),
    State VARCHAR(255),
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_ClientException (
    ServerStartId VARCHAR(255),
    DataArea VARCHAR(255),
    UserId VARCHAR(255),
    UserName VARCHAR(255),
    ClientSessionId VARCHAR(255),
    StartDateTime VARCHAR(255),
    StartDate DATE,
    StartTime TIME,
    StackInfo CLOB,
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_ClientBehavior (
    ServerStartId VARCHAR(255),
    DataArea VARCHAR(255),
    UserId VARCHAR(255),
    UserName VARCHAR(255),
    ClientSessionId VARCHAR(255),
    OperationId VARCHAR(255),
    OperationName VARCHAR(255),
    OperationDateTime VARCHAR(255),
    OperationDate DATE,
    OperationTime TIME,
    FormId VARCHAR(255),
    FormName VARCHAR(255),
    FormLabel VARCHAR(255),
    FormDataSourceName VARCHAR(255),
    TableId VARCHAR(255),
    TableName VARCHAR(255),
    TableLabel VARCHAR(255),
    TableFieldId VARCHAR(255),
    TableFieldName VARCHAR(255),
    TableFieldLabel VARCHAR(255),
    TableFieldComponent BOOLEAN,
    FormItemName VARCHAR(255),
    FormItemLabel VARCHAR(255),
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_UserLogin (
    ServerStartId VARCHAR(255),
    DataArea VARCHAR(255),
    UserId VARCHAR(255),
    UserName VARCHAR(255),
    ClientType VARCHAR(255),
    ClientSessionId VARCHAR(255),
    LoginDateTime VARCHAR(255),
    LoginDate DATE,
    LoginTime TIME,
    IPAddress VARCHAR(255),
    HostName VARCHAR(255),
    Port BIGINT,
    Browser VARCHAR(255),
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_ServerStart (
    ServerStartId VARCHAR(255),
    FrameworkVersion VARCHAR(255),
    IsDebug BOOLEAN,
    IsWebDynamic BOOLEAN,
    StartDateTime VARCHAR(255),
    StartDate DATE,
    StartTime TIME,
    IPAddress VARCHAR(255),
    HostName VARCHAR(255),
    OperationSystem VARCHAR(255),
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_Web (
    ServerStartId VARCHAR(255),
    RequestUUID VARCHAR(255),
    DataArea VARCHAR(255),
    Path VARCHAR(2000),
    UserId VARCHAR(255),
    UserName VARCHAR(255),
    ClientSessionId VARCHAR(255),
    StartDateTime VARCHAR(255),
    StartDate DATE,
    StartTime TIME,
    EndDateTime VARCHAR(255),
    EndDate DATE,
    EndTime TIME,
    Duration DECIMAL(20,3),
    ClassQualifieldName VARCHAR(255),
    MethodSignature VARCHAR(2000),
    Remark VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS Log_PerformanceTiming (
    FormId VARCHAR(255),
    StartDateTime VARCHAR(255),
    ClientSessionId VARCHAR(255),
    UserId VARCHAR(255),
    ConnectStart DECIMAL(20,3),
    ConnectEnd DECIMAL(20,3),
    DomComplete DECIMAL(20,3),
    DomInteractive DECIMAL(20,3),
    DomContentLoadedEventStart DECIMAL(20,3),
    DomContentLoadedEventEnd DECIMAL(20,3),
    DomainLookupStart DECIMAL(20,3),
    DomainLookupEnd DECIMAL(20,3),
    NavigationStart DECIMAL(20,3),
    RequestStart DECIMAL(20,3),
    ResponseStart DECIMAL(20,3),
    ResponseEnd DECIMAL(20,3),
    SecureConnectionStart DECIMAL(20,3),
    StaticResources CLOB
);

CREATE TABLE IF NOT EXISTS Log_PerformanceMemory (
    FormId VARCHAR(255),
    StartDateTime VARCHAR(255),
    ClientSessionId VARCHAR(255),
    UserId VARCHAR(255),
    JsHeapSizeLimit DECIMAL(20,3),
    TotalJSHeapSize DECIMAL(20,3),
    UsedJSHeapSize DECIMAL(20,3)
);

CREATE TABLE IF NOT EXISTS Log_PerformanceXmlHttpRequest (
    FormId VARCHAR(255),
    ClientSessionId VARCHAR(255),
    UserId VARCHAR(255),
    StartDateTime VARCHAR(255),
    Url VARCHAR(2000),
    RequestName VARCHAR(255),
    ConnectStart DECIMAL(20,3),
    ConnectEnd DECIMAL(20,3),
    DomainLookupStart DECIMAL(20,3),
    DomainLookupEnd DECIMAL(20,3),
    RequestStart DECIMAL(20,3),
    ResponseStart DECIMAL(20,3),
    ResponseEnd DECIMAL(20,3),
    DecodedBodySize DECIMAL(20,3),
    SecureConnectionStart DECIMAL(20,3)
);
