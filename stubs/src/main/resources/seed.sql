-- Stand-in for the host platform: demo data loaded into the fresh database at each start.
-- Passwords are MD5 hex: admin -> admin, the others -> pass.

insert into dir_role (id, name, description) values ('ROLE_ADMIN', 'Admin', 'Administrator');
insert into dir_role (id, name, description) values ('ROLE_USER', 'User', 'Normal user');

insert into dir_organization (id, name, description) values ('ORG-001', 'Org One', 'Demo organization');

insert into dir_department (id, name, description, organizationId, hodId) values ('D-001', 'Sales', 'Sales department', 'ORG-001', null);

insert into dir_user (id, username, firstName, lastName, password, email, active, timeZone, locale)
    values ('admin', 'admin', 'Admin', 'Admin', '21232f297a57a5a743894a0e4a801fc3', 'admin@example.com', 1, '0', 'en_US');
insert into dir_user (id, username, firstName, lastName, password, email, active, timeZone, locale)
    values ('hod1', 'hod1', 'Hannah', 'Head', '1a1dc91c907325c69271ddf0c944bc72', 'hod1@example.com', 1, '0', 'en_US');
insert into dir_user (id, username, firstName, lastName, password, email, active, timeZone, locale)
    values ('emp1', 'emp1', 'Eric', 'One', '1a1dc91c907325c69271ddf0c944bc72', 'emp1@example.com', 1, '0', 'en_US');
insert into dir_user (id, username, firstName, lastName, password, email, active, timeZone, locale)
    values ('emp2', 'emp2', 'Emma', 'Two', '1a1dc91c907325c69271ddf0c944bc72', 'emp2@example.com', 1, '0', 'en_US');

insert into dir_user_role (userId, roleId) values ('admin', 'ROLE_ADMIN');
insert into dir_user_role (userId, roleId) values ('hod1', 'ROLE_USER');
insert into dir_user_role (userId, roleId) values ('emp1', 'ROLE_USER');
insert into dir_user_role (userId, roleId) values ('emp2', 'ROLE_USER');

insert into dir_employment (id, userId, startDate, endDate, employeeCode, role, gradeId, departmentId, organizationId)
    values ('EMP-admin', 'admin', null, null, null, null, null, null, null);
insert into dir_employment (id, userId, startDate, endDate, employeeCode, role, gradeId, departmentId, organizationId)
    values ('EMP-hod1', 'hod1', '2020-01-01 00:00:00', null, 'E001', 'Manager', null, 'D-001', 'ORG-001');
insert into dir_employment (id, userId, startDate, endDate, employeeCode, role, gradeId, departmentId, organizationId)
    values ('EMP-emp1', 'emp1', '2021-03-01 00:00:00', null, 'E002', 'Sales Rep', null, 'D-001', 'ORG-001');
insert into dir_employment (id, userId, startDate, endDate, employeeCode, role, gradeId, departmentId, organizationId)
    values ('EMP-emp2', 'emp2', '2022-06-01 00:00:00', null, 'E003', 'Sales Rep', null, 'D-001', 'ORG-001');

update dir_department set hodId = 'EMP-hod1' where id = 'D-001';

insert into dir_group (id, name, description, organizationId) values ('G-001', 'Team', 'Demo team', 'ORG-001');
insert into dir_user_group (userId, groupId) values ('emp1', 'G-001');

insert into app_app (appId, appVersion, name, published, dateModified) values ('hr', 1, 'HR', true, current_timestamp);

insert into app_builder (id, appId, appVersion, name, description, json) values ('API-demo', 'hr', 1, 'HR API', 'Directory and audit trail API of the HR app',
    '{"className":"org.prinevik.api.service.ApiBuilder",'
    || '"properties":{"id":"API-demo","name":"HR API","description":"Directory and audit trail API of the HR app",'
    || '"enableInternal":"true","internalKey":"internal-key",'
    || '"internalPermission":{"className":"org.prinevik.apps.userview.lib.RolePermission","properties":{"role":"ROLE_ADMIN"}},'
    || '"termsOfService":"","contactName":"","contactEmail":"","licenseName":"","licenseUrl":"","externalDocUrl":"","externalDocDesc":""},'
    || '"elements":[{"className":"org.prinevik.api.lib.AuditTrailAPI","properties":{}},'
    || '{"className":"org.prinevik.api.lib.FormAuditTrailAPI","properties":{}},'
    || '{"className":"org.prinevik.api.lib.DirectoryUserAPI","properties":{}},'
    || '{"className":"org.prinevik.api.lib.DirectoryDepartmentAPI","properties":{}},'
    || '{"className":"org.prinevik.api.lib.DirectoryGroupAPI","properties":{}}]}');

insert into api_credential (id, apiId, apiSecret, type, setting, customAuthMethod, settingCustom, apiCustom, domainWhitelist, ipWhitelist, log, logDetails)
    values ('simple-key', 'API-demo', null, 'simple', null, null, null, null, '*', '*', 'true', 'true');
insert into api_credential (id, apiId, apiSecret, type, setting, customAuthMethod, settingCustom, apiCustom, domainWhitelist, ipWhitelist, log, logDetails)
    values ('token-key', 'API-demo', 's3cret', 'token', 'SHA-256({api_key}{api_secret}{yyyyMMddHHmm})', null, null, null, '*', '*', null, null);
insert into api_credential (id, apiId, apiSecret, type, setting, customAuthMethod, settingCustom, apiCustom, domainWhitelist, ipWhitelist, log, logDetails)
    values ('basic-key', 'API-demo', null, 'basic', null, null, null, null, '*', '*', null, null);
insert into api_credential (id, apiId, apiSecret, type, setting, customAuthMethod, settingCustom, apiCustom, domainWhitelist, ipWhitelist, log, logDetails)
    values ('custom-key', 'API-demo', null, 'simple', null, 'replace', '{"header":"X-Api-Pass","value":"open-sesame"}', 'org.prinevik.host.HeaderAuthenticator', '*', '*', null, null);

insert into app_audit_trail (id, username, appId, appVersion, timestamp, clazz, method, message)
    values ('AT-001', 'admin', 'hr', '1', '2024-01-15 09:30:00', 'org.prinevik.apps.app.service.AppService', 'publishApp', 'Published app hr version 1');
insert into app_audit_trail (id, username, appId, appVersion, timestamp, clazz, method, message)
    values ('AT-002', 'emp1', 'hr', '1', '2024-02-20 14:05:00', 'org.prinevik.directory.dao.UserDao', 'updateUser', 'Updated user emp1');

insert into app_fd_audit_trail (id, appId, appVersion, formId, tableName, username, action, data, datetime)
    values ('FAT-001', 'hr', '1', 'leaveForm', 'leave', 'emp1', 'saveFormData', '{"id":"L-001","days":"2","reason":"Holiday"}', '2024-03-01 10:00:00');
insert into app_fd_audit_trail (id, appId, appVersion, formId, tableName, username, action, data, datetime)
    values ('FAT-002', 'hr', '1', 'leaveForm', 'leave', 'hod1', 'approveFormData', '{"id":"L-001","status":"Approved"}', '2024-03-02 11:30:00');
